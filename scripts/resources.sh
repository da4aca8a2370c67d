#!/bin/bash
# Maven's part of an Android build that it cannot do itself: unpacks the AARs that
# maven-dependency-plugin copied to target/aar (classes into target/classes, test-only ones into
# target/test-classes), links the app's and the libraries' resources with Debian's aapt into
# target/resources.ap_ and the libraries' R classes, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res)
packages=()
for f in "$t"/aar/test/*.aar; do
  n=$(basename "$f" .aar)
  d=$t/aar/x/$n
  unzip -qo "$f" -d "$d"
  out=$t/test-classes
  if [ -e "$t/aar/main/$n.aar" ]; then
    out=$t/classes
    if [ -d "$d/res" ]; then
      # aapt 1 knows neither the <id name="x"/> shorthand nor the android:lStar that Debian's API 29 framework lacks: a local attr keeps R.styleable's names.
      find "$d/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
      res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -e "$j" ]; then unzip -qo "$j" -d "$out"; fi
  done
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The app's own R.java is committed with its ids pinned by res/values/public.xml.
rm "$t/generated-sources/r/cz/torrezo/audiobook/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=cz.torrezo.audiobook
END
