# Stand-in (not the test tool): code shared by the stand-ins for the tool's squishrunner and
# squishserver programs in this directory. It holds the small line protocol between runner and
# server, the lines a runner mode shares with the IDE side (its announcements and the commands it
# reads), the report time format, and the harness that runs one test case's test.py in a child
# process with a `test` object whose calls are sent back to the runner as report events.
import datetime
import json
import os
import runpy
import socket
import sys
import traceback

DEFAULT_HOST = "localhost"
DEFAULT_PORT = 4322


def now():
    """Local time as yyyy-MM-ddTHH:mm:ss+hh:mm, the form the report parser reads."""
    return datetime.datetime.now().astimezone().isoformat(timespec="seconds")


def request(host, port, cmd, *args):
    """Sends one JSON line {"cmd", "args"} to the server and returns its answer (ok, msg)."""
    with socket.create_connection((host, int(port)), timeout=30) as conn:
        conn.sendall((json.dumps({"cmd": cmd, "args": list(args)}) + "\n").encode("utf-8"))
        answer = conn.makefile("r", encoding="utf-8").readline()
    if not answer:
        return False, "no answer from squishserver at %s:%s" % (host, port)
    reply = json.loads(answer)
    return reply["ok"], reply["msg"]


def say(line):
    """One protocol line on stdout, flushed at once: the other side reads it line by line."""
    print(line, flush=True)


def announce(autid=None):
    """The first lines of a runner mode: its own id (the process id) and the AUT's id, if it has one."""
    say("RUNNERID: %d" % os.getpid())
    if autid is not None:
        say("AUTID: %d" % autid)


def commands():
    """The IDE side's commands to a runner mode, one a line on stdin, until `exit` or the input ends."""
    for line in sys.stdin:
        line = line.rstrip("\r\n")
        if line == "exit":
            return
        yield line


class _Abort(BaseException):
    """Ends the test script after test.fatal()."""


class Test(object):
    """The `test` object a test script sees; each call becomes one report event."""

    def __init__(self, out):
        self._out = out

    def _send(self, kind, type_, text, detail, frame, line=None):
        self._out.write(json.dumps({"kind": kind, "type": type_, "text": str(text), "detail": str(detail),
                                    "file": frame.f_code.co_filename, "line": line or frame.f_lineno,
                                    "time": now()}) + "\n")
        self._out.flush()

    def verify(self, condition, message="Verified"):
        ok = bool(condition)
        self._send("result", "PASS" if ok else "FAIL", message,
                   "True expression" if ok else "False expression", sys._getframe(1))
        return ok

    def compare(self, actual, expected, message="Comparison"):
        ok = actual == expected
        self._send("result", "PASS" if ok else "FAIL", message, "'%s' and '%s' are %s"
                   % (actual, expected, "equal" if ok else "not equal"), sys._getframe(1))
        return ok

    def fail(self, message, detail=""):
        self._send("result", "FAIL", message, detail, sys._getframe(1))

    def log(self, message, detail=""):
        self._send("message", "LOG", message, detail, sys._getframe(1))

    def warning(self, message, detail=""):
        self._send("message", "WARNING", message, detail, sys._getframe(1))

    def fatal(self, message, detail=""):
        self._send("message", "FATAL", message, detail, sys._getframe(1))
        raise _Abort()


def run_test_script(script, fd, args):
    """Runs script (its top level, then its main() if it has one); an exception becomes an ERROR."""
    out = os.fdopen(fd, "w", encoding="utf-8")
    test = Test(out)
    sys.argv = [script] + args
    sys.path.insert(0, os.path.dirname(script))
    try:
        names = runpy.run_path(script, init_globals={"test": test}, run_name="__main__")
        if callable(names.get("main")):
            names["main"]()
    except _Abort:
        pass
    except Exception as e:
        # the innermost frame of the script itself gives the file and line of the error
        frame, line, tb = sys._getframe(), None, e.__traceback__
        while tb is not None:
            if tb.tb_frame.f_code.co_filename == script:
                frame, line = tb.tb_frame, tb.tb_lineno
            tb = tb.tb_next
        test._send("message", "ERROR", "%s: %s" % (type(e).__name__, e), traceback.format_exc(), frame, line)
    out.close()


if __name__ == "__main__":
    # python3 standin.py SCRIPT FD [ARGS...]: the child process squishrunner starts per test case.
    run_test_script(os.path.abspath(sys.argv[1]), int(sys.argv[2]), sys.argv[3:])
