#!/usr/bin/env bash
# Starts a stand-in from stubs/ on this machine:
#   scripts/start.sh dashboard PORT [APK VERSION_CODE VERSION_NAME]   the cloud dashboard stand-in
#   scripts/start.sh host [-Dkiosk.server=URL] [-Dkiosk.seconds=N] [-Dkiosk.printer=false]
#                         [-Dkiosk.boot=true] [-Dkiosk.deviceOwner=true]
#                                                                    the app in the host launcher
set -e
cd "$(dirname "$0")/.."
[ -f target/test-classes/com/landavio/app/host/HostLauncher.class ] && [ -f target/classpath.txt ] ||
  mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/test-classes:target/classes:$(cat target/classpath.txt)"
what=$1; shift
case "$what" in
  dashboard) exec java -cp "$cp" com.landavio.app.host.DashboardKt "$@" ;;
  host) exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED "$@" \
          -cp "$cp" com.landavio.app.host.HostLauncher ;;
  *) echo "usage: scripts/start.sh dashboard PORT [APK VERSION_CODE VERSION_NAME] | host [-Dkiosk.server=URL]"; exit 2 ;;
esac
