#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the app's resources with Debian's aapt:
# R classes for the app and every library package, target/resources.ap_ and the
# test_config.properties that Robolectric reads. Runs at generate-sources (see pom.xml).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target="$root/target"
capacitor="$root/node_modules/@capacitor/android/capacitor/src/main"
mkdir -p "$target/classes" "$target/aar-unpacked" "$target/aar-res" "$target/generated-sources/r"

packages=(com.getcapacitor.android)
res_args=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    for jar in "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res="$target/aar-res/$name"
    if [ ! -d "$res" ]; then
      cp -r "$dir/res" "$res"
      # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
      find "$res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
    fi
    res_args+=(-S "$res")
    packages+=("$pkg")
  fi
done

assets="$target/merged-assets"
rm -rf "$assets" && mkdir -p "$assets"
# As an Android build merges them: the libraries' assets (PDFBox's fonts among them), then the app's.
for dir in "$target"/aar-unpacked/*; do
  if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$assets/"; fi
done
cp -r "$capacitor/assets/." "$assets/"
[ -d "$root/src/main/assets" ] && cp -r "$root/src/main/assets/." "$assets/"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" -S "$capacitor/res" "${res_args[@]}" \
  -A "$assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$target/resources.ap_"

# R classes are compiled here: the committed R.java files share their paths and stay out of the
# Maven compile (see pom.xml).
find "$target/generated-sources/r" -name R.java > "$target/r-sources.txt"
javac -nowarn --release 17 -d "$target/classes" @"$target/r-sources.txt"

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=ar.com.pelbefen.app
PROPS
