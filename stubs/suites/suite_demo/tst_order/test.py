# Sample test case for the stand-in squishrunner (stubs/squish): its sort check fails.
# tags: @smoke


def main():
    names = ["bob", "Ada", "cy"]
    test.compare(sorted(names), ["Ada", "bob", "cy"], "Sorted by code point")
    test.compare(sorted(names, key=str.lower), ["Ada", "cy", "bob"], "Sorted ignoring case")
