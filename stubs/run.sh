#!/bin/bash
# Starts firmaSemplice as a user would, with its stand-ins: the SoftHSM2 token
# (stubs/make-token.sh), the stand-in server (stubs/server.sh, unless one already
# answers on 8088), the cmd stand-in on the PATH and Xvfb when there is no display.
# Arguments go on to the program: stubs/run.sh [-convertiebasta|-testfirma] [-outputtype pdf|p7m|all] [file]
# With --applet first, the program runs as an applet in the browser plug-in's stand-in
# (stubs.AppletHost), the other arguments being the page's parameters (Name=Value).
cd "$(dirname "$0")/.." || exit 1
[ -f target/firmaSemplice.jar ] || mvn -q -B package -DskipTests || exit 1
[ -f target/token/softhsm2.conf ] || stubs/make-token.sh target/token >/dev/null
export SOFTHSM2_CONF=$PWD/target/token/softhsm2.conf PATH=$PWD/stubs/bin:$PATH
if ! (exec 3<>/dev/tcp/localhost/8088) 2>/dev/null; then
	stubs/server.sh > target/server.log 2>&1 &
	server=$!
	trap 'kill $server' EXIT
	for i in $(seq 50); do (exec 3<>/dev/tcp/localhost/8088) 2>/dev/null && break; sleep 0.2; done
fi
[ -n "$DISPLAY" ] || xvfb=(xvfb-run -a -s "-screen 0 1280x1024x24")
if [ "$1" = --applet ]; then
	shift
	"${xvfb[@]}" java --limit-modules java.se,jdk.crypto.cryptoki,jdk.crypto.ec \
		--add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED \
		-cp "target/classes:$(cat target/classpath.txt)" stubs.AppletHost "$@"
	exit
fi
"${xvfb[@]}" java -jar target/firmaSemplice.jar "$@"
