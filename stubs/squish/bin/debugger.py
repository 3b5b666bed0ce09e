# Stand-in (not the test tool): the debugger of the stand-in squishrunner's debug mode. squishrunner
# --debug starts it in place of standin.py as the child that runs a test case's test.py; it runs the
# script as standin.py does, under Python's bdb, and answers the runner's debugger commands itself,
# read from stdin and answered on stdout (both inherited from squishrunner) as "SDBG:" lines:
#
#   break|delete PATH:LINE (PATH escaped)   -> break|delete ok, or break|delete error MESSAGE
#   continue, step, next, return            -> @line N, column 0, FILE:   at the next stop
#   print variables [+NAME]                 -> symb:{TYPE#NAME=VALUE,TYPE#+NAME,...} or symb.+NAME {...}
#   eval EXPRESSION (URL-encoded)           -> evalVALUE (URL-encoded)
#   backtrace                               -> FILE: LINE, one line per frame, outermost first
#   exit, or the end of stdin, ends the script; other commands are ignored.
#
# It stops first at the script's first line, and at the script's next line when processcomm's break
# (SIGUSR1, handed on by squishrunner) arrives. Frames of the harness (this directory, the standard
# library) are neither stopped in nor shown. A variable with attributes, items or elements has
# children, named NAME.KEY.
import bdb
import os
import signal
import sys
import sysconfig
import urllib.parse

sys.dont_write_bytecode = True
import standin  # noqa: E402

HIDDEN = (os.path.dirname(os.path.abspath(__file__)), sysconfig.get_paths()["stdlib"], "<")


def say(text):
    standin.say("SDBG:" + text)


def shown(frame):
    return not frame.f_code.co_filename.startswith(HIDDEN)


def children(value):
    if isinstance(value, dict):
        return [(str(k), v) for k, v in value.items()]
    if isinstance(value, (list, tuple)):
        return [(str(i), v) for i, v in enumerate(value)]
    return [(k, v) for k, v in sorted(getattr(value, "__dict__", {}).items()) if not k.startswith("__")]


def bindings(pairs):
    out = []
    for name, value in pairs:
        text = ("+" + name) if children(value) else "%s=%r" % (name, value)
        out.append(type(value).__name__ + "#" + text.replace("\\", "\\\\").replace(",", "\\,").replace("\n", "\\n"))
    return "{%s}" % ",".join(out)


class Debugger(bdb.Bdb):
    def stop_here(self, frame):
        return shown(frame) and super().stop_here(frame)

    def user_line(self, frame):
        say("@line %d, column 0, %s:" % (frame.f_lineno, frame.f_code.co_filename))
        moves = {"continue": self.set_continue, "step": self.set_step,
                 "next": lambda: self.set_next(frame), "return": lambda: self.set_return(frame)}
        for line in standin.commands():
            cmd, _, arg = line.strip().partition(" ")
            if cmd in moves:
                return moves[cmd]()
            if cmd in ("break", "delete"):
                path, _, num = arg.encode("ascii").decode("unicode_escape").rpartition(":")
                error = (self.set_break if cmd == "break" else self.clear_break)(path, int(num))
                say("%s %s" % (cmd, "error " + error if error else "ok"))
            elif cmd == "print":
                name = arg.partition("+")[2]
                if not name:
                    say("symb:" + bindings((k, v) for k, v in frame.f_locals.items() if not k.startswith("__")))
                    continue
                first, *keys = name.split(".")
                value = frame.f_locals.get(first)
                for key in keys:
                    value = dict(children(value)).get(key)
                say("symb.+%s %s" % (name, bindings((name + "." + k, v) for k, v in children(value))))
            elif cmd == "eval":
                try:
                    answer = repr(eval(urllib.parse.unquote(arg), frame.f_globals, frame.f_locals))
                except Exception as e:
                    answer = "%s: %s" % (type(e).__name__, e)
                say("eval" + urllib.parse.quote(answer))
            elif cmd == "backtrace":
                for f, line_no in self.get_stack(frame, None)[0]:
                    if shown(f):
                        say("%s: %d" % (f.f_code.co_filename, line_no))
        raise standin._Abort()


if __name__ == "__main__":
    # python3 debugger.py SCRIPT FD [ARGS...], as standin.py
    debugger = Debugger()
    signal.signal(signal.SIGUSR1, lambda signum, frame: debugger.set_trace(frame))
    debugger.runcall(standin.run_test_script, os.path.abspath(sys.argv[1]), int(sys.argv[2]), sys.argv[3:])
