#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: puts the AARs' classes on the class path,
# links the AARs', Capacitor's and the app's resources with aapt2, writes the R classes of the
# library packages and points Robolectric at the linked app.
# Usage: link-resources.sh <target folder> <Capacitor's src/main>
set -euo pipefail
target=$1
capacitor=$2
rm -rf "$target/res" "$target/generated-sources/r"
mkdir -p "$target/res" "$target/generated-sources/r" "$target/classes" \
  "$target/test-classes/com/android/tools"

overlays=()
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$target/res/$name"
  # API 31 attributes, which Debian's framework-res (API 29) lacks.
  rm -rf "$target/res/$name/res/values-v31"
  unzip -qo "$target/res/$name/classes.jar" -d "$target/classes"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/res/$name/AndroidManifest.xml")")
  if [ -d "$target/res/$name/res" ]; then
    aapt2 compile --dir "$target/res/$name/res" -o "$target/res/$name.zip"
    overlays+=(-R "$target/res/$name.zip")
  fi
done
for aar in "$target"/aar-test/*.aar; do
  unzip -p "$aar" classes.jar > "$target/res/test-classes.jar"
  unzip -qo "$target/res/test-classes.jar" -d "$target/test-classes"
done

aapt2 compile --dir "$capacitor/res" -o "$target/res/capacitor.zip"
aapt2 compile --dir src/main/res -o "$target/res/app.zip"
# --warn-manifest-validation: Debian's aapt2 (Android 10) does not know <queries> (API 30).
aapt2 link -o "$target/resources.apk" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --warn-manifest-validation \
  "${overlays[@]}" -R "$target/res/capacitor.zip" -R "$target/res/app.zip" \
  -A "$capacitor/assets" --auto-add-overlay \
  --java "$target/generated-sources/r" \
  --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$capacitor/assets
android_resource_apk=$target/resources.apk
android_custom_package=com.velmelix.tiantian_haoshi
EOF
