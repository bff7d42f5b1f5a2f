#!/bin/sh
# Builds the game jar and starts it in MicroEmulator's phone window at 240x320.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
exec java -cp target/lib/microemulator-2.0.4.jar org.microemu.app.Main --resizableDevice 240 320 --appclasspath target/game.jar "$@" Main
