#!/usr/bin/env bash
# Build step for the stand-ins that tests and examples run against (not part of the SDK):
# the native game host library, the studio server's certificate and androidx.test:monitor's classes.
# Arguments: JDK home, path of the host library to build, path of the androidx.test:monitor AAR.
set -euo pipefail
java_home=$1 library=$2 monitor_aar=$3

mkdir -p "$(dirname "$library")"
gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" -o "$library" stubs/native/noodlenews_host.c

studio=target/studio
if [ ! -f "$studio/truststore.p12" ]; then
	mkdir -p "$studio"
	keytool -genkeypair -alias studio -keyalg RSA -keysize 2048 -validity 3650 \
		-dname "CN=news.studio.example" -ext "SAN=dns:news.studio.example" \
		-keystore "$studio/keystore.p12" -storetype PKCS12 -storepass noodles -keypass noodles
	keytool -exportcert -alias studio -keystore "$studio/keystore.p12" -storepass noodles -file "$studio/studio.crt"
	keytool -importcert -noprompt -alias studio -file "$studio/studio.crt" \
		-keystore "$studio/truststore.p12" -storetype PKCS12 -storepass noodles
fi

mkdir -p target/monitor
(cd target/monitor && jar xf "$monitor_aar" classes.jar)
