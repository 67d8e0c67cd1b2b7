#!/usr/bin/env bash
# Starts the stand-in servers used by the app's tests/runs here: music-dl on 127.0.0.1:27180 (HTTP)
# and music.163.com on 127.0.0.1:443 (HTTPS). Usage: start-standins.sh [OUTDIR]
# OUTDIR (default <repo>/target/standins) gets the cert/truststore, *.pid and *.log files.
# A server that already answers is left alone.
set -euo pipefail

here=$(cd "$(dirname "$(readlink -f "${BASH_SOURCE[0]}")")" && pwd)
out=${1:-$(dirname "$here")/target/standins}
mkdir -p "$out"
out=$(cd "$out" && pwd)

"$here/netease/make-cert.sh" "$out"

musicdl_up() { curl -s -o /dev/null --max-time 2 "http://127.0.0.1:27180/music/toplists"; }
netease_up() { # with this checkout's certificate, which the test JVM trusts
    curl -s --cacert "$out/netease.crt" -o /dev/null --max-time 2 --resolve music.163.com:443:127.0.0.1 \
        "https://music.163.com/api/search/get?s=ping&type=1&limit=1&offset=0"
}

start() { # name command...
    local name=$1; shift
    if "${name}_up"; then
        echo "start-standins: $name already answering"
        return
    fi
    nohup setsid "$@" >"$out/$name.log" 2>&1 </dev/null &
    echo $! >"$out/$name.pid"
    echo "start-standins: started $name (pid $!, log $out/$name.log)"
}

start musicdl "$here/musicdl/musicdl.py" web -p 27180 --no-browser
start netease "$here/netease/netease.py" --port 443 --cert "$out/netease.crt" --key "$out/netease.key"

for name in musicdl netease; do
    for _ in $(seq 1 30); do
        "${name}_up" && continue 2
        sleep 0.5
    done
    echo "start-standins: $name did not answer within 15 s; log tail:" >&2
    tail -n 20 "$out/$name.log" >&2 || true
    exit 1
done
echo "start-standins: both answering (music-dl http://127.0.0.1:27180, netease https://music.163.com via 127.0.0.1:443)"
