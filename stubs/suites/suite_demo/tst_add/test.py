# Sample test case for the stand-in squishrunner (stubs/squish): all its verifications pass.
# tags: @smoke


def main():
    entries = {"Ada": "ada@example.org", "Bob": "bob@example.org"}
    test.log("Address book holds %d entries" % len(entries))
    entries["Cy"] = "cy@example.org"
    test.compare(len(entries), 3, "Entry added")
    test.verify("Cy" in entries, "New entry can be found")
