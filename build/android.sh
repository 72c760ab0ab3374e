#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (run by exec-maven-plugin in generate-sources):
# unpacks the AARs copied to libs/target/aars, puts their classes into libs/target/classes, makes the R
# classes and the resource table with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/libs/target
work=$target/android
rm -rf "$work"
mkdir -p "$work/aar" "$work/res" "$work/r" "$target/classes" "$target/classes/com/android/tools"
res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/aar/$name
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"; done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$package" ] && packages+=("$package")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt (v1) reads neither aapt2's <id name="x"/> shorthand nor android:lStar.
    cp -r "$dir/res" "$work/res/$name"
    find "$work/res/$name" -name '*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item name="\1" type="id"\/>/g' \
      -e 's/android:lStar/android_lStar/g' {} +
    if grep -rq 'name="android_lStar"' "$work/res/$name"; then
      sed -i 's/<attr name="android_lStar"\s*\/>/<attr format="float" name="android_lStar"\/>/g' \
        $(grep -rl 'name="android_lStar"' "$work/res/$name")
    fi
    res_args+=(-S "$work/res/$name")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'de.lorsadex.app' | paste -sd:)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --custom-package de.lorsadex.app --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$work/r" -F "$target/resources.ap_"
javac -nowarn -d "$target/classes" $(find "$work/r" -name R.java)
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=de.lorsadex.app
PROPS
