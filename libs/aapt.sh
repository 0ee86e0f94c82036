#!/bin/bash
# Unpacks every AAR's classes into this module, runs Debian's aapt over the libraries' resources and the
# app's (R for each package and the resource apk) and writes the config that Robolectric reads.
set -e
cd "$(dirname "$0")/target"
app=$(cd ../../app/src/main && pwd)
rm -rf aar gen && mkdir -p aar gen classes/com/android/tools
res= pkgs=com.dratelin.core:com.dratelin.courses:com.dratelin.navigation
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  [ -d "$d/res" ] && res="$res -S $d/res"
  [ -f "$d/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# aapt v1 rejects three AAPT2-era forms in the libraries' resources: rewrite them in the unpacked copies.
find aar -path '*/res/*' -name '*.xml' -exec sed -i -E -e 's/<id name=/<item type="id" name=/g' \
  -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' -e 's/"@id\//"@+id\//g' {} +
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$app/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$app/res" $res --extra-packages "$pkgs" \
  -J gen -F resources.ap_
javac -nowarn -d classes $(find gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dratelin.attachment\n' \
  "$app/AndroidManifest.xml" "$PWD/resources.ap_" > classes/com/android/tools/test_config.properties
