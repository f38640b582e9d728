#!/usr/bin/env bash
# Starts the program as its host starts it, with the stand-ins from stubs/: the flows server
# stand-in on a records file, the whois stand-in (ports 43 and 4343, so run as root) and the host
# stand-in connected to the flows server. Options after the records file go to the host stand-in:
#   stubs/start.sh [--records FILE] [--server HOST:PORT] [--exporter ADDR] [--address ADDR]
#                  [--interface N] [--servername NAME] [--admin true|false]
set -eu
cd "$(dirname "$0")/.."
records=stubs/data/flows.csv
if [ "${1:-}" = "--records" ]; then records=$2; shift 2; fi
port=${FLOWS_PORT:-17474}
[ -f stubs/host/target/host-stub-6.5.jar ] || mvn -B -q install -DskipTests
cp=flows/target/flows-6.5.jar:stubs/hostapi/target/hostapi-stub-6.5.jar:stubs/servers/target/servers-stub-6.5.jar:stubs/host/target/host-stub-6.5.jar
java -cp "$cp" standin.flows.FlowsServer "$port" "$records" &
flows=$!
java -cp "$cp" standin.whois.WhoisServer stubs/data/whois.txt 43 4343 &
whois=$!
trap 'kill $flows $whois 2>/dev/null' EXIT
sleep 1
java -Djdk.net.hosts.file=stubs/hosts -cp "$cp" standin.host.Host --server "127.0.0.1:$port" "$@"
