# Sample test case for the stand-in squishrunner (stubs/squish): passes with a warning.


def main():
    name = "  ada lovelace "
    test.compare(name.strip().title(), "Ada Lovelace", "Name is normalized")
    if name != name.strip():
        test.warning("Name had surrounding blanks", repr(name))
