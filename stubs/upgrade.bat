#!/bin/sh
# Stand-in for the deployment's upgrade.bat, which this machine lacks. As Windows' command shell would,
# it sends its output to the file named after a ">" argument (creating download/), and writes there
# that the upgrade ran and when.
out=/dev/stdout
while [ $# -gt 0 ]; do
    if [ "$1" = ">" ]; then out=$2; mkdir -p "$(dirname "$out")"; shift; fi
    shift
done
echo "upgrade ran at $(date '+%Y-%m-%d %H:%M:%S')" > "$out"
