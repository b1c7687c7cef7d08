#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar onto the class path and compiles all resources
# with aapt into the APK that Robolectric reads.
set -e
cd target
rm -rf aar-x generated-sources/r && mkdir -p aar-x generated-sources/r classes test-classes/com/android/tools
res= packages=
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar) dir=aar-x/$(basename "$aar" .aar) out=classes
  case $name in monitor-* | espresso-*) out=test-classes ;; esac
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -d "$dir/res" ]; then
    res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
# aapt 1 knows neither <id name=".."/> nor the API 31 attribute android:lStar.
sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e 's|android:lStar|lStar|g' aar-x/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
  --extra-packages "${packages#:}" -J generated-sources/r -F resources.ap_
# The checked-in R classes keep their ids.
rm -rf generated-sources/r/net/garverix/meet/R.java generated-sources/r/androidx/viewpager
echo "android_resource_apk=$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
