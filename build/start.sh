#!/usr/bin/env bash
# The start: builds the app, then runs MainActivity under Robolectric with the power-meter and
# catalog stand-ins (stubs/), acting on the commands typed on standard input (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath < /dev/null
# user.dir=/ as on a phone, where an app's process runs in / (see pom.xml's Surefire argLine); java.io opened
# for Robolectric, which closes the file descriptors of content it hands out.
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g -Duser.dir=/ --add-opens=java.base/java.io=ALL-UNNAMED \
  -cp "$PWD/target/test-classes:$PWD/target/classes:$(cat target/test.classpath)" org.junit.runner.JUnitCore standin.StartApp
