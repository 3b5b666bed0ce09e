@Given("the cart is empty")
def step(context):
    pass

@When("I add |integer| \"|word|\"")
def step(context, count, item):
    pass
