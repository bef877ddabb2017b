#!/bin/bash
# Called by Maven (generate-sources) after it copies the AARs to target/aar: installs Debian's
# aapt and framework-res.apk when missing, puts each AAR's classes.jar in target/classes, links
# the app's res and the AARs' res with aapt into R sources (target/r) and a resource APK, and
# tells Robolectric where they are (test_config.properties).
set -e
if [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v aapt > /dev/null; then
  apt-get update && apt-get install -y aapt android-framework-res
fi
cd "$(dirname "$0")/target"
mkdir -p classes r test-classes/com/android/tools
res=() packages=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir "$dir" && (cd "$dir" && jar xf "../../$aar")
  if [ -f "$dir/classes.jar" ]; then (cd classes && jar xf "../$dir/classes.jar"); fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"); fi
done
manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M "$manifest" -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$PWD/resources.apk" "$manifest" com.melsaren.cgate.systemrepairforandroid2016 \
  > test-classes/com/android/tools/test_config.properties
