#!/usr/bin/env bash
# Stand-in for the smart card and its AKIS PKCS#11 driver (a device, not rebuilt):
# a SoftHSM2 token holding an RSA key and a certificate like a Turkish e-signature card's
# (SERIALNUMBER = TC kimlik no, KeyUsage digitalSignature + nonRepudiation), user PIN 123456,
# and /usr/lib/libakisp11.so linked to libsofthsm2.so. Run as root; safe to run again.
set -euo pipefail

LABEL="esign-test"
PIN="123456"
SO_PIN="12345678"
SOFTHSM_LIB="/usr/lib/softhsm/libsofthsm2.so"

if [ ! -e "$SOFTHSM_LIB" ]; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q softhsm2
fi

if ! softhsm2-util --show-slots | grep -q "Label:.*$LABEL"; then
	slot=$(softhsm2-util --init-token --free --label "$LABEL" --pin "$PIN" --so-pin "$SO_PIN" \
		| sed -n 's/.*reassigned to slot \([0-9]*\).*/\1/p')
	cfg=$(mktemp)
	printf 'name = SoftHSM\nlibrary = %s\nslot = %s\n' "$SOFTHSM_LIB" "$slot" > "$cfg"
	keytool -genkeypair -alias esign -keyalg RSA -keysize 2048 -validity 3650 \
		-dname "CN=Test Kullanici, SERIALNUMBER=12345678901, C=TR" \
		-ext KU=digitalSignature,nonRepudiation \
		-storetype PKCS11 -keystore NONE -storepass "$PIN" \
		-providerClass sun.security.pkcs11.SunPKCS11 -providerArg "$cfg"
	rm -f "$cfg"
fi

ln -sfn "$SOFTHSM_LIB" /usr/lib/libakisp11.so
