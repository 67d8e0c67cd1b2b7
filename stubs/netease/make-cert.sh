#!/usr/bin/env bash
# Stand-in TLS material for stubs/netease/netease.py used by the app's tests/runs here:
# OUTDIR/netease.key + netease.crt (self-signed, CN/SAN music.163.com) and OUTDIR/truststore.p12
# (the JDK's default cacerts plus that cert as alias netease-standin; PKCS12, password changeit).
set -euo pipefail

out=${1:?usage: make-cert.sh OUTDIR}
mkdir -p "$out"
key=$out/netease.key crt=$out/netease.crt store=$out/truststore.p12

if [[ -s $key && -s $crt && -s $store ]]; then
    echo "make-cert: $out already has netease.key, netease.crt and truststore.p12"
    exit 0
fi

if [[ ! -s $key || ! -s $crt ]]; then
    if ! log=$(openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 825 \
            -keyout "$key.tmp" -out "$crt.tmp" \
            -subj "/CN=music.163.com" \
            -addext "subjectAltName=DNS:music.163.com" \
            -addext "extendedKeyUsage=serverAuth" 2>&1); then
        echo "$log" >&2; echo "make-cert: openssl failed" >&2; exit 1
    fi
    mv "$key.tmp" "$key"
    mv "$crt.tmp" "$crt"
    chmod 600 "$key"
fi

java_bin=$(readlink -f "$(command -v java)")
cacerts=$(dirname "$java_bin")/../lib/security/cacerts
[[ -f $cacerts ]] || { echo "make-cert: JDK cacerts not found at $cacerts" >&2; exit 1; }

rm -f "$store.tmp"
# importkeystore copies cacerts whatever its type (Debian ships JKS) into a PKCS12 store.
if ! log=$(keytool -importkeystore -noprompt \
        -srckeystore "$cacerts" -srcstorepass changeit \
        -destkeystore "$store.tmp" -deststoretype PKCS12 -deststorepass changeit 2>&1); then
    echo "$log" >&2; echo "make-cert: copying $cacerts failed" >&2; rm -f "$store.tmp"; exit 1
fi
keytool -importcert -noprompt -alias netease-standin -file "$crt" \
    -keystore "$store.tmp" -storetype PKCS12 -storepass changeit
mv "$store.tmp" "$store"
echo "make-cert: wrote $key, $crt, $store"
