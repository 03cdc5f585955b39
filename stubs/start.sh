#!/bin/sh
# Starts the stub servers (server/stubs.py: rider backend on http 127.0.0.1:8080, tracking server
# and directions on https 127.0.0.1:443) in the background, after stopping an old instance. Makes
# run/ with a self-signed certificate for the stubbed hosts and the JVM trust store
# run/keystore.jks (password changeit). The test JVM takes
#   -Djavax.net.ssl.trustStore=stubs/run/keystore.jks -Djavax.net.ssl.trustStorePassword=changeit
#   -Djdk.net.hosts.file=stubs/hosts
# Stop with stubs/stop.sh. Port 443 needs root.
cd "$(dirname "$0")" || exit 1
./stop.sh
mkdir -p run
HOSTS="app.tracker.example app.dranetec.io app.tracking.example maps.googleapis.com rider.priberex.example"
if [ ! -s run/keystore.jks ] || [ ! -s run/cert.pem ] || [ ! -s run/key.pem ]; then
	rm -f run/keystore.jks run/cert.pem run/key.pem run/server.p12
	if command -v openssl >/dev/null 2>&1; then
		SAN=$(for h in $HOSTS; do printf 'DNS:%s,' "$h"; done)
		openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=app.tracker.example" \
			-addext "subjectAltName=${SAN%,}" -keyout run/key.pem -out run/cert.pem 2>/dev/null || exit 1
	else
		SAN=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)
		keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 \
			-dname "CN=app.tracker.example" -ext "SAN=${SAN%,}" -keystore run/server.p12 \
			-storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1 || exit 1
		keytool -exportcert -rfc -alias stubs -keystore run/server.p12 -storepass changeit \
			-file run/cert.pem >/dev/null 2>&1 || exit 1
		cat > run/PemKey.java <<'JAVA'
public class PemKey {
	public static void main(String[] args) throws Exception {
		java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
		ks.load(new java.io.FileInputStream(args[0]), "changeit".toCharArray());
		byte[] key = ks.getKey("stubs", "changeit".toCharArray()).getEncoded();
		System.out.println("-----BEGIN PRIVATE KEY-----\n"
				+ java.util.Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(key)
				+ "\n-----END PRIVATE KEY-----");
	}
}
JAVA
		java run/PemKey.java run/server.p12 > run/key.pem || exit 1
	fi
	keytool -importcert -noprompt -alias stubs -file run/cert.pem -keystore run/keystore.jks \
		-storetype JKS -storepass changeit >/dev/null 2>&1 || exit 1
fi
nohup python3 server/stubs.py >> run/stubs.log 2>&1 &
echo $! > run/stubs.pid
if python3 - <<'PY'
import socket, sys, time
for _ in range(150):
    try:
        for port in (8080, 443):
            socket.create_connection(('127.0.0.1', port), 0.5).close()
        sys.exit(0)
    except OSError:
        time.sleep(0.1)
sys.exit(1)
PY
then
	if kill -0 "$(cat run/stubs.pid)" 2>/dev/null; then
		echo "stubs started (pid $(cat run/stubs.pid))"
		exit 0
	fi
fi
echo "stubs failed to start; see stubs/run/stubs.log" >&2
tail -n 20 run/stubs.log >&2
exit 1
