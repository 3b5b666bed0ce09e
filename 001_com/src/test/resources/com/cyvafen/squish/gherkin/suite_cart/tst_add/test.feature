@cart
Feature: Shopping cart

    Background:
        Given the cart is empty

    Scenario: Add apples
        When I add 2 "apples"
        Then the cart holds:
            | item   | count |
            | apples | 2     |

    @slow
    Scenario Outline: Add more
        When I add <n> "pears"
        """
        a note
        """

        Examples:
            | n |
            | 3 |
