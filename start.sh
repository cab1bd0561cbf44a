#!/usr/bin/env bash
# Starts the client with its stand-ins: the server stand-in (sign-in, update, analytics,
# documents) on loopback and the native SDK stand-in built into target/classes/sdk/linux.
# Write "event,code[,extra]" lines to target/speedup-control to push tunnel events by hand.
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mkdir -p target/standin && cp -rn stubs/standin/users.txt stubs/standin/update stubs/standin/doc target/standin/
CP=target/classes:$(cat target/classpath.txt)
MP=$(tr ':' '\n' < target/classpath.txt | grep /org/openjfx/ | paste -sd:)
HOSTS="-Djdk.net.hosts.file=$PWD/stubs/hosts"
# the documents site is https on port 443 (root is needed to bind it)
java $HOSTS -cp "$CP" standin.StandInServer target/standin 18080 443 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
export SPEEDUP_CONTROL_FILE="$PWD/target/speedup-control"
java $HOSTS --module-path "$MP" --add-modules javafx.controls,javafx.fxml,javafx.web \
  $(cat .jvm-options) -cp "$CP" com.brivebex.vpn.client.AppStartup "$@"
