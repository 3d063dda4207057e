#!/usr/bin/env bash
# The warm-switch example's stand-in for the probe host (www.gstatic.com): an HTTPS server on
# 127.0.0.1:18443 answering 204, with a certificate made for that name, and a trust store holding
# it for the app's JVM (JAVA_OPTS in the README). The example configs redirect all traffic here.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
if [ ! -f target/probe-trust.p12 ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=www.gstatic.com \
        -addext subjectAltName=DNS:www.gstatic.com -keyout target/probe.key -out target/probe.crt 2>/dev/null
    keytool -importcert -noprompt -alias probe -file target/probe.crt \
        -keystore target/probe-trust.p12 -storetype PKCS12 -storepass changeit >/dev/null
fi
exec python3 -c '
import http.server, ssl
class Probe(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        self.send_response(204)
        self.end_headers()
server = http.server.HTTPServer(("127.0.0.1", 18443), Probe)
tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
tls.load_cert_chain("target/probe.crt", "target/probe.key")
server.socket = tls.wrap_socket(server.socket, server_side=True)
server.serve_forever()'
