#!/usr/bin/env bash
# Makes com.feelmatic.trial.R (and an R for every library package with resources) and the binary resource apk
# with Debian's aapt v1, from src/main/res and the res/ of each library AAR copied to target/aar-files.
# Also writes the test_config.properties through which Robolectric finds the resources.
# Usage (run by Maven at generate-sources): build/aapt.sh <framework-res.apk> [build directory]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$here")
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
t=${2:-$root/target}
mkdir -p "$t/aar" "$t/android/assets" "$t/generated-sources/r" "$t/test-config/com/android/tools"

res_args=(-S "$root/src/main/res")
packages=()
for f in "$t"/aar-files/*.aar; do
  name=$(basename "$f" .aar)
  dir="$t/aar/$name"
  if [ ! -f "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$f" -d "$dir"
    [ -d "$dir/res" ] && perl "$here/fix-res.pl" "$dir/res"
    touch "$dir/.unpacked"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

cp "$root/src/main/AndroidManifest.xml" "$t/android/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" "${res_args[@]}" \
  --custom-package com.feelmatic.trial --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/android/resources.ap_" --output-text-symbols "$t/android" \
  2>&1 | { grep -v -e "nothing matches overlay file" -e "^ *$" >&2 || true; }; [ "${PIPESTATUS[0]}" = 0 ]

cat > "$t/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/android/resources.ap_
android_merged_manifest=$t/android/AndroidManifest.xml
android_merged_assets=$t/android/assets
android_custom_package=com.feelmatic.trial
PROPS
