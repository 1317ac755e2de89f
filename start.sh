#!/usr/bin/env bash
# Starts UMC on this machine: MariaDB (db/setup-mariadb.sh), the Azure AD and Microsoft Graph stand-in of
# stubs/ on port 8091 with the sample directory, and the application on port 8080 (mvn jetty:run).
# Extra arguments go to Maven, e.g. -Ddb.password=secret. Ctrl+C stops the application and the stand-in.
set -euo pipefail
cd "$(dirname "$0")"
bash db/setup-mariadb.sh
mvn -q -B test-compile
mvn -q -B exec:java@stand-in &
STAND_IN=$!
trap 'kill $STAND_IN 2>/dev/null || true' EXIT
mvn -B jetty:run "$@"
