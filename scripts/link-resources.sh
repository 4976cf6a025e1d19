#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class paths, links the app's resources with theirs through Debian's aapt
# into target/app.ap_ (the package Robolectric reads), writes R.java for the app and each AAR package,
# and packs assets/www with cordova.js from the cordova-android npm package.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

unpack() { # unpack <aar folder> <classes folder>
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="${aar%.aar}"
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
    # aapt 1 does not know the <id name="x"/> tag.
    if [ -d "$d/res" ]; then find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +; fi
  done
}
unpack "$t/aar/main" "$t/classes"
unpack "$t/aar/test" "$t/test-classes"

res=(-S src/main/res) packages=()
for d in "$t"/aar/main/*/res; do
  res+=(-S "$d")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d%/res}/AndroidManifest.xml" | head -n 1)")
done

rm -rf "$t/assets" && cp -r src/main/assets "$t/assets"
cp node_modules/cordova-android/templates/project/assets/www/cordova.js "$t/assets/www/"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -A "$t/assets" -F "$t/app.ap_"

echo "android_resource_apk=$PWD/$t/app.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
