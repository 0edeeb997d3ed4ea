#!/bin/sh
# Makes the stand-in's keystores (password changeit): client.jks holds the keys client-auth and
# client-cryp and the certificates server-auth and server-cryp; server.jks the other way round.
set -e
cd "$(dirname "$0")"
rm -f client.jks server.jks
for side in client server; do
	for use in auth cryp; do
		keytool -genkeypair -storetype JKS -keystore $side.jks -storepass changeit -keypass changeit -alias $side-$use \
			-keyalg RSA -keysize 2048 -validity 9000 -dname "CN=$side-$use" -ext san=dns:localhost,ip:127.0.0.1
		keytool -exportcert -keystore $side.jks -storepass changeit -alias $side-$use -file $side-$use.cer
	done
done
for use in auth cryp; do
	keytool -importcert -noprompt -keystore client.jks -storepass changeit -alias server-$use -file server-$use.cer
	keytool -importcert -noprompt -keystore server.jks -storepass changeit -alias client-$use -file client-$use.cer
done
rm -f *.cer
