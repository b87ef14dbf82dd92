#!/usr/bin/env bash
# Installs what the build needs and is missing, then builds and runs the tests under Robolectric.
# Arguments go on to Maven, e.g. -Dtest=MainActivityTest.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt2 >/dev/null || ! command -v unzip >/dev/null ||
  [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q
  apt-get install -y -q aapt android-framework-res unzip
fi
npm ci --no-audit --no-fund
mvn -B test "$@"
