"""One-shot run of a snippet (started by ShellExecutor through the script runner):

    script-runner --script run_snippet.py --timeout T --workdir W --args SNIPPET_FILE

Runs the code of SNIPPET_FILE (UTF-8) with persistent_worker.py's execute(), in a fresh namespace
with the same pre-bound names, and prints exactly one JSON envelope on stdout:
{"status", "stdout", "stderr", "exit_code", "runtime_ms"}. The runner enforces the timeout.
"""

import json
import os
import sys
import time

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

import persistent_worker  # noqa: E402  (sits next to this file)


def main(argv):
    started = time.monotonic()
    # The envelope goes to a private copy of fd 1; fd 1 itself then points at stderr, so output a
    # subprocess of the snippet writes straight to it cannot break the envelope.
    envelope_out = os.fdopen(os.dup(1), "w", encoding="utf-8")
    os.dup2(2, 1)
    if not argv:
        result = {"status": "error", "stdout": "", "stderr": "run_snippet.py: no snippet file given",
                  "exit_code": 2, "runtime_ms": 0}
    else:
        try:
            with open(argv[-1], "r", encoding="utf-8") as f:
                code = f.read()
            os.environ.setdefault("MPLBACKEND", "Agg")
            result = persistent_worker.execute(code, persistent_worker.new_namespace())
        except (OSError, UnicodeDecodeError) as e:
            result = {"status": "error", "stdout": "", "stderr": "run_snippet.py: %s" % e,
                      "exit_code": 1, "runtime_ms": int((time.monotonic() - started) * 1000)}
    envelope_out.write(json.dumps(result) + "\n")
    envelope_out.flush()
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
