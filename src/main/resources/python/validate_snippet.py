"""Checks a snippet before ShellExecutor runs it (started through the script runner):

    script-runner --script <temp copy of this file> --timeout 30.0 --workdir W --args SNIPPET_FILE

Prints one JSON envelope whose "stdout" holds the verdict {"valid": bool, "reason": str}.
Code that does not compile is rejected. Self-contained: it runs from a lone temp file, so
persistent_worker.py holds its own copy of validate_code().
"""

import json
import sys
import time


def validate_code(code):
    try:
        compile(code, "<snippet>", "exec")
    except SyntaxError as e:
        return False, "%s: %s (line %s)" % (type(e).__name__, e.msg, e.lineno)
    except (ValueError, TypeError) as e:
        return False, "%s: %s" % (type(e).__name__, e)
    return True, ""


def main(argv):
    started = time.monotonic()
    if not argv:
        valid, reason = False, "no snippet file given"
    else:
        try:
            with open(argv[-1], "r", encoding="utf-8") as f:
                code = f.read()
            valid, reason = validate_code(code)
        except (OSError, UnicodeDecodeError) as e:
            valid, reason = False, "cannot read snippet: %s" % e
    envelope = {
        "status": "success",
        "stdout": json.dumps({"valid": valid, "reason": reason}),
        "stderr": "",
        "exit_code": 0,
        "runtime_ms": int((time.monotonic() - started) * 1000),
    }
    sys.stdout.write(json.dumps(envelope) + "\n")
    sys.stdout.flush()
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
