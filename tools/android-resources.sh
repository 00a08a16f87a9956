#!/usr/bin/env bash
# Build step run by Maven in `initialize` (see pom.xml): unpacks the AARs that maven-dependency-plugin
# fetched into target/aar/{main,test}, puts their classes on the class path (main ones in
# target/classes, test ones in target/test-classes), and runs Debian's aapt v1 over the app's and the
# libraries' resources to write every package's R.java and target/resources.ap_ for Robolectric.
set -euo pipefail
framework_res="$1"
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/test-classes" "$target/aar-unpacked" "$target/generated-sources/r"

res_args=()
packages=()
for scope in main test; do
  classes="$target/classes"; [ "$scope" = test ] && classes="$target/test-classes"
  # older versions first, so that a newer library's copy of a class (lifecycle-viewmodel's
  # ViewModelKt, also in lifecycle-viewmodel-ktx 2.6.1) is the one that stays
  for aar in $(ls "$target/aar/$scope"/*.aar | sed 's/-\([0-9][^-]*\)\.aar$/ \1/' | sort -k2,2V | sed 's/ \(.*\)$/-\1.aar/'); do
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    if [ ! -f "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
      done
      if [ -d "$dir/res" ]; then
        # aapt v1 reads neither <id name=".."/> nor android:lStar (newer than framework-res.apk)
        find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
      fi
      touch "$dir/.done"
    fi
    [ "$scope" = main ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  done
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework_res" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# the committed src/main/java/com/fenvovel/ai/R.java is the app's only R class
rm -f "$target/generated-sources/r/com/fenvovel/ai/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(pwd)/$target/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.fenvovel.ai
PROPS
