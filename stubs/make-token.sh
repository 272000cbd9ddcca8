#!/bin/bash
# Stand-in for the smart card: makes a real PKCS#11 token with SoftHSM2.
# A test CA (ca.pem, trusted by the stand-in server), a card holder's certificate with a
# codice fiscale (subject serialNumber TINIT-<CF>, nonRepudiation) and a second certificate
# from a CA the server does not trust; each key and its certificate under one CKA_ID.
# Usage: stubs/make-token.sh [folder]  (default target/token); then export
# SOFTHSM2_CONF=<folder>/softhsm2.conf. User PIN 123456.
set -e
DIR=$(mkdir -p "${1:-target/token}" && cd "${1:-target/token}" && pwd)
CF=RSSMRA80A01H501U
PIN=123456
MODULE=/usr/lib/softhsm/libsofthsm2.so
rm -rf "$DIR/tokens" && mkdir -p "$DIR/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$DIR" > "$DIR/softhsm2.conf"
export SOFTHSM2_CONF="$DIR/softhsm2.conf"
cd "$DIR"
cat > ext.cnf <<END
[holder]
keyUsage = critical, nonRepudiation, digitalSignature
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
END
# $1 name, $2 subject, $3 CA name
cert() {
	openssl req -new -newkey rsa:2048 -nodes -keyout "$1.key" -subj "$2" -out "$1.csr" 2>/dev/null
	openssl x509 -req -in "$1.csr" -CA "$3.pem" -CAkey "$3.key" -CAcreateserial -days 3650 \
		-sha256 -extfile ext.cnf -extensions holder -out "$1.pem" 2>/dev/null
	openssl pkcs8 -topk8 -nocrypt -in "$1.key" -out "$1.p8"
	openssl x509 -in "$1.pem" -outform der -out "$1.der"
}
for ca in ca otherca; do
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout $ca.key -out $ca.pem \
		-subj "/O=firmaSemplice test/CN=$ca" 2>/dev/null
done
cert holder "/C=IT/CN=MARIO ROSSI/serialNumber=TINIT-$CF" ca
cert untrusted "/C=IT/CN=GIUSEPPE VERDI/serialNumber=TINIT-VRDGPP70B02F205X" otherca
softhsm2-util --init-token --free --label firmaSemplice --so-pin 12345678 --pin $PIN >/dev/null
id=1
for c in holder untrusted; do
	softhsm2-util --import $c.p8 --token firmaSemplice --label $c --id 0$id --pin $PIN >/dev/null
	pkcs11-tool --module $MODULE --token-label firmaSemplice --login --pin $PIN \
		--write-object $c.der --type cert --id 0$id --label $c >/dev/null
	id=$((id + 1))
done
echo "token in $DIR: export SOFTHSM2_CONF=$DIR/softhsm2.conf"
