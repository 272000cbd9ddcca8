#!/bin/bash
# Starts the stand-in server (stubs/java/stubs/StandInServer.java) in the foreground:
# http on ${PORT:-8088}, https (self-signed) on ${HTTPS_PORT:-8443}, offering the
# appPath files of src/main/appPath and trusting the CA of the token (stubs/make-token.sh).
# Needs `mvn package` first.
cd "$(dirname "$0")/.." || exit 1
[ -f target/token/ca.pem ] || stubs/make-token.sh target/token >/dev/null
exec java -cp "target/classes:$(cat target/classpath.txt)" stubs.StandInServer \
	"${PORT:-8088}" "${HTTPS_PORT:-8443}" src/main/appPath target/token/ca.pem
