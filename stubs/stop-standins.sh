#!/usr/bin/env bash
# Stops the stand-in servers started by start-standins.sh (by their pid files). Usage: stop-standins.sh [OUTDIR]
set -euo pipefail

here=$(cd "$(dirname "$(readlink -f "${BASH_SOURCE[0]}")")" && pwd)
out=${1:-$(dirname "$here")/target/standins}

for name in musicdl netease; do
    pidfile=$out/$name.pid
    [[ -f $pidfile ]] || continue
    pid=$(cat "$pidfile")
    # Only kill the pid if it is still our stand-in (pids can be reused).
    if [[ -n $pid ]] && kill -0 "$pid" 2>/dev/null && tr '\0' ' ' <"/proc/$pid/cmdline" | grep -q "$name.py"; then
        kill "$pid"
        for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
        kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
        echo "stop-standins: stopped $name (pid $pid)"
    fi
    rm -f "$pidfile"
done
