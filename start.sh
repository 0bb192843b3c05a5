#!/usr/bin/env bash
# Starts the broker as it runs here: sets up the database (setup-db.sh), builds it, starts the stand-in for
# the Yahoo quotes feed (stubs/QuoteServer.java) and an SMTP server (Debian's python3-aiosmtpd, its output
# in target/smtp.log) in the background, then runs broker with its debug output on the console. Ctrl-C stops all.
set -e
cd "$(dirname "$0")"
QUOTE_PORT=8089
SMTP_PORT=2525
bash setup-db.sh
if ! /usr/bin/python3 -c 'import aiosmtpd' 2>/dev/null; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q python3-aiosmtpd
fi
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java stubs/QuoteServer.java $QUOTE_PORT stubs/quotes.csv &
/usr/bin/python3 -u -m aiosmtpd -n -l localhost:$SMTP_PORT > target/smtp.log 2>&1 &
java -cp target/classes:$(cat target/classpath) -Dhttp.proxyHost=localhost -Dhttp.proxyPort=$QUOTE_PORT -Dmail.smtp.port=$SMTP_PORT broker
