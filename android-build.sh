#!/usr/bin/env bash
# Run by Maven at generate-sources, with Capacitor's src/main folder as its argument. Puts the
# classes of the AARs that target/aars holds on the class path (target/classes), links the app's,
# Capacitor's and the AARs' resources with Debian's aapt into target/resources.ap_, writes the
# libraries' R classes, merges the assets, and tells Robolectric where all of it lies.
set -euo pipefail
cap=$1
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/aapt" "$t/assets" "$t/lstar" "$t/resources.ap_"
mkdir -p "$t/classes" "$t/aar" "$t/generated-sources/aapt" "$t/assets" "$t/lstar/res/values"

res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$t"/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
  done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    find "$dir/res" -path '*values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done

# framework-res.apk (API 29) lacks android:lStar, which androidx.core's res names: a package
# "android" holding only that attribute, at its real id, fills the gap.
echo '<manifest package="android"/>' > "$t/lstar/AndroidManifest.xml"
cat > "$t/lstar/res/values/lstar.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -I "$framework" -F "$t/lstar.apk"

cp -r src/main/assets/. "$t/assets/"
cp "$cap/assets/native-bridge.js" "$t/assets/"
# The merged manifest, linked into the apk that Robolectric reads: the app's, with the service
# that the stand-in in stubs/ declares, as a provider library's manifest would add it.
awk -v f=stubs/AndroidManifest.xml '/<\/application>/ { while ((getline l < f) > 0) print l } 1' \
  src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$t/AndroidManifest.xml" \
  -I "$framework" -I "$t/lstar.apk" "${res[@]}" -A "$t/assets" -J "$t/generated-sources/aapt" \
  --extra-packages "$packages" -F "$t/resources.ap_" 2>&1 | grep -v 'entry count inconsistent' || true
test -f "$t/resources.ap_"
# The checked-in R.java is the app's R.
rm "$t/generated-sources/aapt/dev/lorrodex/Maplebrook/R.java"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$t/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=dev.lorrodex.Maplebrook
EOF
