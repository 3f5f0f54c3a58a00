#!/usr/bin/env bash
# Runs a command with the app server's stand-in (stubs/server/StubServer.java) up, in place of the
# app's own server which cannot be had. Usage, from the repo root: bash stubs/with-server.sh CMD [ARGS...]
#  1. makes target/stub-keystore.jks if missing (key for api-host.example, www.api-host.example and
#     www.sample-host.example; the tests' trust store too),
#  2. fetches gson into target/server-lib,
#  3. starts the server on ports 80 and 443 of 127.0.0.1 (log: target/stub-server.log), waits until it is up,
#  4. runs CMD in the repo root, 5. stops the server, and exits with CMD's status.
# Do not let CMD delete target/ (no `mvn clean`): the tests read the keystore from there.
set -u
cd "$(dirname "$0")/.."
KS=target/stub-keystore.jks
GSON=target/server-lib/gson-2.11.0.jar
LOG=target/stub-server.log
mkdir -p target

if [ ! -f "$KS" ]; then
    keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api-host.example \
        -ext SAN=dns:api-host.example,dns:www.api-host.example,dns:www.sample-host.example -keystore "$KS" -storepass changeit -keypass changeit || exit 1
fi
if [ ! -f "$GSON" ]; then
    mvn -B -q dependency:copy -Dartifact=com.google.code.gson:gson:2.11.0 -DoutputDirectory=target/server-lib || exit 1
fi

java -cp "$GSON" stubs/server/StubServer.java > "$LOG" 2>&1 &
SERVER_PID=$!
stop_server() {
    kill "$SERVER_PID" 2>/dev/null
    wait "$SERVER_PID" 2>/dev/null
}
trap stop_server EXIT
trap 'exit 130' INT
trap 'exit 143' TERM

# Up once it has logged that both ports listen (it compiles itself first); at most 60 s.
for _ in $(seq 1 120); do
    grep -q "listening:" "$LOG" && break
    if ! kill -0 "$SERVER_PID" 2>/dev/null; then
        echo "stub server failed to start (ports 80/443 taken, or not root?):" >&2
        cat "$LOG" >&2
        exit 1
    fi
    sleep 0.5
done
if ! grep -q "listening:" "$LOG"; then
    echo "stub server did not come up within 60 s:" >&2
    cat "$LOG" >&2
    exit 1
fi

"$@"
exit $?
