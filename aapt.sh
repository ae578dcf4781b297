#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path
# (target/classes) and links all resources with aapt into target/resources.ap_ and R.java.
set -e
cd target/aar
S=(); P=()
for f in *.aar; do
  d=${f%.aar}; mkdir -p $d; unzip -o -q $f -d $d
  if [ -f $d/classes.jar ]; then unzip -o -q $d/classes.jar -d ../classes -x 'META-INF/*'; fi
  if [ -d $d/res ]; then
    # aapt knows ids only as <item type="id">
    # and the framework it links against (API 29) has no android:lStar: an own attribute keeps R's field name
    [ -f $d/res/values/values.xml ] && sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' $d/res/values/values.xml
    S+=(-S target/aar/$d/res); P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  fi
done
cd ../..
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --non-constant-id -J target/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ \
  --extra-packages $(IFS=:; echo "${P[*]}")
printf 'android_resource_apk=%s/target/resources.ap_\nandroid_merged_manifest=%s/src/main/AndroidManifest.xml\nandroid_custom_package=com.dorsavo.app\n' "$PWD" "$PWD" > target/test-classes/com/android/tools/test_config.properties
