#!/bin/sh
# The README's test command: starts the stub servers, builds and runs all tests, stops the servers.
cd "$(dirname "$0")/.." || exit 1
sh stubs/start.sh || exit 1
mvn -B test "$@"
status=$?
sh stubs/stop.sh
exit $status
