#!/bin/sh
# Stops the stub servers that stubs/start.sh started (the PID in run/stubs.pid).
cd "$(dirname "$0")" || exit 1
[ -f run/stubs.pid ] || exit 0
PID=$(cat run/stubs.pid)
if grep -q 'server/stubs.py' "/proc/$PID/cmdline" 2>/dev/null; then
	kill "$PID"
	for i in 1 2 3 4 5 6 7 8 9 10; do
		kill -0 "$PID" 2>/dev/null || break
		sleep 0.2
	done
fi
rm -f run/stubs.pid
exit 0
