#!/usr/bin/env bash
# One aapt (v1) run over the app's res and every main AAR's res (unpacked by unpack-aars.sh):
#   - R.java for com.misalio and for each AAR's package into target/generated-sources/r
#   - the resource apk target/resources.ap_ that Robolectric loads (see test_config.properties)
# The first -S wins on duplicates, so the app's res goes first.
# Usage: aapt.sh <project dir> <target dir> <framework-res.apk>
set -euo pipefail

project=$1
target=$2
framework=$3
gen=$target/generated-sources/r

args=(-S "$project/src/main/res")
packages=()
for dir in "$target"/aars/unpacked/main/*; do
  manifest=$dir/AndroidManifest.xml
  [ -f "$manifest" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    args+=(-S "$dir/res")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

rm -rf "$gen"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$project/src/main/AndroidManifest.xml" \
  -I "$framework" \
  -J "$gen" \
  -F "$target/resources.ap_" \
  "${args[@]}" \
  --extra-packages "$extra"

# A <permission> in the manifest makes aapt write a Manifest.java into every package; the app
# keeps its own com.misalio.Manifest in src/main/java, so the generated ones are dropped.
find "$gen" -name Manifest.java -delete
