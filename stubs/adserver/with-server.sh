#!/bin/bash
# Runs a command while the ad server's stand-in (stubs/adserver/AdServer.java) answers on
# https://127.0.0.1:443, then stops it by its pid and exits with the command's exit code:
#   bash stubs/adserver/with-server.sh CMD ARGS...      (CMD runs from the repo root)
# Makes the stand-in's key pair under target/adserver (never in git) when missing or older than
# this script: server.p12 for the server, adserver.crt, and trust.p12 (password changeit) for the
# JVM that runs the SDK, with
# -Djavax.net.ssl.trustStore=target/adserver/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit
# -Djdk.net.hosts.file=stubs/adserver/hosts. The server empties its request log,
# target/adserver/requests.log, when it starts. Don't run "mvn clean" inside CMD: it deletes
# target/adserver while the server uses it.
cd "$(dirname "$0")/../.." || exit 1
out=target/adserver
mkdir -p "$out"
if (: < /dev/tcp/127.0.0.1/443) 2>/dev/null; then
    echo "with-server.sh: port 443 is taken (is another ad server stand-in running?)" >&2
    exit 1
fi

if [ ! -f "$out/server.p12" ] || [ stubs/adserver/with-server.sh -nt "$out/server.p12" ]; then
    rm -f "$out/server.p12" "$out/adserver.crt" "$out/trust.p12"
    keytool -genkeypair -alias adserver -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=ad.adserver.example" \
        -ext "SAN=DNS:ad.adserver.example,DNS:*.adserver.example,DNS:ad.adnet.example,DNS:*.adnet.example,DNS:*.adtrack.example,DNS:*.t.ssp.hinet.net,DNS:dmp.eland-tech.com,DNS:sdk-reports.example,DNS:*.imrworldwide.com,DNS:localhost" \
        -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit || exit 1
fi
if [ ! -f "$out/adserver.crt" ]; then
    keytool -exportcert -rfc -alias adserver -keystore "$out/server.p12" -storepass changeit \
        -file "$out/adserver.crt" || exit 1
fi
if [ ! -f "$out/trust.p12" ]; then
    keytool -importcert -noprompt -alias adserver -file "$out/adserver.crt" \
        -keystore "$out/trust.p12" -storetype PKCS12 -storepass changeit || exit 1
fi

java stubs/adserver/AdServer.java "$out/server.p12" changeit "$out/requests.log" > "$out/server.out" 2>&1 &
pid=$!
echo "$pid" > "$out/server.pid"
trap 'kill "$pid" 2>/dev/null; wait "$pid" 2>/dev/null; rm -f "$out/server.pid"' EXIT
trap 'exit 130' INT
trap 'exit 143' TERM

# Bounded wait: the server prints its "listening" line once it holds port 443.
answers() { grep -q "AdServer listening" "$out/server.out" && (: < /dev/tcp/127.0.0.1/443) 2>/dev/null; }
for _ in $(seq 1 60); do
    answers && break
    if ! kill -0 "$pid" 2>/dev/null; then
        echo "with-server.sh: the ad server stand-in did not start:" >&2
        cat "$out/server.out" >&2
        exit 1
    fi
    sleep 0.5
done
if ! answers; then
    echo "with-server.sh: the ad server stand-in did not answer within 30 s:" >&2
    cat "$out/server.out" >&2
    exit 1
fi

"$@"
