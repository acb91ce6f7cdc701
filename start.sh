#!/usr/bin/env bash
# Starts the stand-in servers and runs the app under Robolectric from its launcher activity (see
# stubs/servers/standin/StartApp.java); the Home feed is printed, screens go to target/screens/.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -f stubs/httpclientandroidlib/pom.xml install
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false \
    -Dsurefire.useFile=false -DredirectTestOutputToFile=false 2>&1 | grep -v "^\[INFO\]" | grep -E "^(Home feed|  \[|saved|\[ERROR\]|Tests)" || true
ls target/screens/*.png
