#!/usr/bin/env bash
# Run by pom.xml in generate-sources: unzips the AARs that Maven copied to target/aars, merges their
# classes into target/aar-classes (the class path that Maven can't build from AARs), and generates
# R.java and resources.ap_ with Debian's aapt from src/main/res and the AARs' resources.
set -euo pipefail
cd "$(dirname "$0")/../.."
T=target
rm -rf $T/aar $T/aar-classes $T/generated-sources/r
mkdir -p $T/aar $T/aar-classes $T/generated-sources/r
res=(-S src/main/res)
pkgs=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/aar-classes; fi
  done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
# Robolectric reads the compiled manifest and resources from this file.
mkdir -p $T/test-classes/com/android/tools
echo "android_resource_apk=$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
