#!/usr/bin/env bash
# Stand-in servers' certificate: a self-signed key for every host in stubs/hosts (the stub
# server's key store) and a trust store holding its certificate (the JVM's trustStore).
set -euo pipefail
cd "$(dirname "$0")/.."
[ -f target/stub-trust.p12 ] && exit 0
mkdir -p target
san=$(awk '/^[^#]/ { printf "%sdns:%s", (n++ ? "," : ""), $2 }' stubs/hosts)
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
  -ext "SAN=$san" -keystore target/stub-key.p12 -storetype PKCS12 -storepass changeit
keytool -exportcert -alias stub -keystore target/stub-key.p12 -storepass changeit -file target/stub.crt
keytool -importcert -noprompt -alias stub -file target/stub.crt \
  -keystore target/stub-trust.p12 -storetype PKCS12 -storepass changeit
