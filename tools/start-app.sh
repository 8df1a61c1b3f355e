#!/usr/bin/env bash
# Starts the app as a person would, under Robolectric (SDK 35, native graphics, a 411x731 dp phone):
# builds when needed, starts the stand-in server (the app's URLs point at it through shoto.server), and
# launches the launcher activity from the launcher's Intent (StartAppTest). It follows the start:
# a new device (splash, device creation, welcome, phone sign-up, permissions, timeline), then the
# signed-up device started again from the launcher (splash, timeline). Screens go to target/screens/.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/screens
mvn -B -q test -Dtest=StartAppTest -Dsurefire.failIfNoSpecifiedTests=false "$@"
echo "screens:"
ls -1 target/screens/*.png
