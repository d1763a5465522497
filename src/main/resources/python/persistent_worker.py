"""Persistent Python worker for the app's Python sandbox (started by PersistentPythonRunner).

Protocol (JSON lines):
  - on start it writes {"status": "ready"} to stdout;
  - each stdin line is a request {"id", "code", "workdir", "timeout" (s), "validate", "base_url"};
  - each request is answered by one line {"id", "status", "stdout", "stderr", "exit_code",
    "runtime_ms"} (plus "rejected": true when validation refuses the code);
  - a request whose code is "__SHUTDOWN__", or the end of stdin, ends the worker.

All requests run in one namespace, so variables, imports and functions stay between runs.
p4c / py4cytoscape, pd (pandas) and np (numpy) are bound in it; each is imported on first use,
and raises an ImportError saying so when the package is not installed.

run_snippet.py imports this file for execute() and new_namespace(), so nothing runs on import.
"""

import builtins
import contextlib
import importlib
import io
import json
import linecache
import os
import queue
import signal
import sys
import threading
import time
import traceback

SHUTDOWN_CODE = "__SHUTDOWN__"
SNIPPET_PREFIX = "<snippet-"
DEFAULT_TIMEOUT_SEC = 60
# Extra time the watchdog allows past a deadline before it answers for a stuck run and exits.
WATCHDOG_GRACE_SEC = 2.0

# Names bound in every namespace: name -> (module to import, package named in the error).
PREBOUND = {
    "p4c": ("py4cytoscape", "py4cytoscape"),
    "py4cytoscape": ("py4cytoscape", "py4cytoscape"),
    "pd": ("pandas", "pandas"),
    "np": ("numpy", "numpy"),
}

_snippet_counter = [0]


class ExecutionTimeout(BaseException):
    """Raised in the running snippet when its deadline passes (BaseException so that a bare
    'except Exception' in the snippet does not swallow it)."""


class _LazyModule(object):
    """Stands in for a pre-bound module until it is first used; then imports it and puts the
    real module in the namespace. Raises ImportError when the package is not installed."""

    def __init__(self, namespace, name, module_name, package):
        object.__setattr__(self, "_ns", namespace)
        object.__setattr__(self, "_name", name)
        object.__setattr__(self, "_module_name", module_name)
        object.__setattr__(self, "_package", package)

    def _load(self):
        try:
            module = importlib.import_module(self._module_name)
        except ImportError as e:
            raise ImportError("%s is not available: the package %s is not installed in the "
                              "sandbox's Python (%s)" % (self._name, self._package, e)) from None
        if self._module_name == "py4cytoscape":
            _quiet_py4cytoscape(module)
        # Every pre-bound name of the same module now points at the real one.
        for name, (module_name, _) in PREBOUND.items():
            if module_name == self._module_name and isinstance(self._ns.get(name), _LazyModule):
                self._ns[name] = module
        return module

    def __getattr__(self, attr):
        return getattr(self._load(), attr)

    def __setattr__(self, attr, value):
        setattr(self._load(), attr, value)

    def __dir__(self):
        return dir(self._load())

    def __repr__(self):
        return "<module %r (imported on first use)>" % self._module_name


def _quiet_py4cytoscape(module):
    # Any stderr text marks a run as failed, so py4cytoscape's console log of each HTTP call
    # is turned off.
    try:
        module.py4cytoscape_logger.set_summary_logger(False)
    except Exception:
        pass


def new_namespace():
    ns = {"__name__": "__main__", "__builtins__": builtins}
    for name, (module_name, package) in PREBOUND.items():
        ns[name] = _LazyModule(ns, name, module_name, package)
    return ns


def validate_code(code):
    """Returns (valid, reason). Code that does not compile is rejected. (validate_snippet.py
    holds the same check; it runs from its own temp file and cannot import this one.)"""
    try:
        compile(code, "<snippet>", "exec")
    except SyntaxError as e:
        return False, "%s: %s (line %s)" % (type(e).__name__, e.msg, e.lineno)
    except (ValueError, TypeError) as e:
        return False, "%s: %s" % (type(e).__name__, e)
    return True, ""


def _format_exception(exc):
    # The worker's own frames are left out: the traceback starts at the snippet's first frame.
    tb = exc.__traceback__
    while tb is not None and not tb.tb_frame.f_code.co_filename.startswith(SNIPPET_PREFIX):
        tb = tb.tb_next
    return "".join(traceback.format_exception(type(exc), exc, tb))


def _on_alarm(signum, frame):
    raise ExecutionTimeout()


def _no_input(*args, **kwargs):
    raise EOFError("input() is not available in the sandbox")


def execute(code, namespace, deadline=None, timeout=None, workdir=None, base_url=None):
    """Runs code in namespace with stdout and stderr captured. deadline is a time.monotonic()
    value (None = no limit; needs the main thread), timeout the limit in seconds it stands for.
    Returns the result envelope as a dict."""
    if workdir:
        os.chdir(workdir)
    if base_url:
        os.environ["CYCHAT_BASE_URL"] = base_url
    _snippet_counter[0] += 1
    filename = "%s%d>" % (SNIPPET_PREFIX, _snippet_counter[0])
    # Registered so tracebacks can show the snippet's lines.
    linecache.cache[filename] = (len(code), None, code.splitlines(True), filename)

    out, err = io.StringIO(), io.StringIO()
    status, exit_code = "success", 0
    saved_stdin, saved_input = sys.stdin, builtins.input
    sys.stdin, builtins.input = io.StringIO(""), _no_input
    started = time.monotonic()
    timer_set = False
    try:
        with contextlib.redirect_stdout(out), contextlib.redirect_stderr(err):
            try:
                compiled = compile(code, filename, "exec")
                if deadline is not None:
                    remaining = deadline - time.monotonic()
                    if remaining <= 0:
                        raise ExecutionTimeout()
                    signal.signal(signal.SIGALRM, _on_alarm)
                    signal.setitimer(signal.ITIMER_REAL, remaining)
                    timer_set = True
                try:
                    exec(compiled, namespace)
                finally:
                    if timer_set:
                        signal.setitimer(signal.ITIMER_REAL, 0)
            except ExecutionTimeout:
                status, exit_code = "timeout", -1
            except SystemExit as e:
                if e.code is None or e.code == 0:
                    pass
                elif isinstance(e.code, int):
                    status, exit_code = "error", e.code
                else:
                    status, exit_code = "error", 1
                    err.write(str(e.code) + "\n")
            except BaseException as e:
                status, exit_code = "error", 1
                err.write(_format_exception(e))
    finally:
        sys.stdin, builtins.input = saved_stdin, saved_input
    runtime_ms = int((time.monotonic() - started) * 1000)
    stderr_text = err.getvalue()
    if status == "timeout":
        stderr_text += "TimeoutError: execution exceeded %g s\n" % (timeout or 0)
    return {
        "status": status,
        "stdout": out.getvalue(),
        "stderr": stderr_text,
        "exit_code": exit_code,
        "runtime_ms": runtime_ms,
    }


class _Worker(object):

    def __init__(self):
        # The protocol streams are private copies of fds 0 and 1; fd 0 then reads /dev/null and
        # fd 1 goes to stderr, so nothing a snippet or its subprocesses do can read requests or
        # write into the reply stream.
        self.proto_in = os.fdopen(os.dup(0), "r", encoding="utf-8")
        self.proto_out = os.fdopen(os.dup(1), "w", encoding="utf-8")
        devnull = os.open(os.devnull, os.O_RDONLY)
        os.dup2(devnull, 0)
        os.close(devnull)
        os.dup2(2, 1)
        sys.stdin = io.StringIO("")
        self.write_lock = threading.Lock()
        self.requests = queue.Queue()
        self.namespace = new_namespace()
        # The request being run: {"id", "deadline", "timeout", "started", "answered"}.
        self.current = None

    def send(self, obj):
        with self.write_lock:
            self.proto_out.write(json.dumps(obj) + "\n")
            self.proto_out.flush()

    def read_loop(self):
        for line in self.proto_in:
            self.requests.put((line, time.monotonic()))
        self.requests.put((None, time.monotonic()))

    def watchdog(self):
        # Answers for a run stuck past its deadline where the alarm cannot reach it (e.g. in C
        # code), then ends the worker; Java falls back to one-shot runs.
        while True:
            time.sleep(0.2)
            with self.write_lock:
                cur = self.current
                if cur is None or cur["answered"]:
                    continue
                if time.monotonic() < cur["deadline"] + WATCHDOG_GRACE_SEC:
                    continue
                reply = {"id": cur["id"], "status": "timeout", "stdout": "",
                         "stderr": "TimeoutError: execution exceeded %g s and was stopped\n"
                                   % cur["timeout"],
                         "exit_code": -1,
                         "runtime_ms": int((time.monotonic() - cur["started"]) * 1000)}
                self.proto_out.write(json.dumps(reply) + "\n")
                self.proto_out.flush()
                os._exit(1)

    def handle(self, request, received):
        req_id = str(request.get("id", ""))
        code = request.get("code", "")
        if not isinstance(code, str):
            code = ""
        if request.get("validate"):
            valid, reason = validate_code(code)
            if not valid:
                self.send({"id": req_id, "status": "error", "stdout": "",
                           "stderr": "AST validation rejected code: " + reason,
                           "exit_code": -1, "runtime_ms": 0, "rejected": True})
                return
        try:
            timeout = float(request.get("timeout") or DEFAULT_TIMEOUT_SEC)
        except (TypeError, ValueError):
            timeout = DEFAULT_TIMEOUT_SEC
        deadline = received + timeout
        cur = {"id": req_id, "deadline": deadline, "timeout": timeout,
               "started": time.monotonic(), "answered": False}
        with self.write_lock:
            self.current = cur
        try:
            result = execute(code, self.namespace, deadline=deadline, timeout=timeout,
                             workdir=request.get("workdir") or None,
                             base_url=request.get("base_url") or None)
        except BaseException as e:
            # Only failures outside the snippet land here (e.g. a workdir that does not exist).
            result = {"status": "error", "stdout": "", "stderr": "%s: %s\n" % (type(e).__name__, e),
                      "exit_code": 1, "runtime_ms": int((time.monotonic() - cur["started"]) * 1000)}
        result["id"] = req_id
        with self.write_lock:
            if cur["answered"]:
                return
            cur["answered"] = True
            self.current = None
            self.proto_out.write(json.dumps(result) + "\n")
            self.proto_out.flush()

    def run(self):
        self.send({"status": "ready"})
        for target in (self.read_loop, self.watchdog):
            threading.Thread(target=target, daemon=True).start()
        while True:
            line, received = self.requests.get()
            if line is None:
                return 0
            line = line.strip()
            if not line:
                continue
            try:
                request = json.loads(line)
            except ValueError:
                continue
            if not isinstance(request, dict):
                continue
            if request.get("code") == SHUTDOWN_CODE:
                return 0
            self.handle(request, received)


if __name__ == "__main__":
    os.environ.setdefault("MPLBACKEND", "Agg")
    sys.exit(_Worker().run())
