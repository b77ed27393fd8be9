#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars/{main,test}:
#   - classes.jar and libs/*.jar of main AARs into target/classes, of test AARs into target/test-classes
#   - each AAR whole into target/aars/unpacked/<scope>/<aar name>/, where aapt.sh reads the res/
#     and AndroidManifest.xml of the main AARs
# Usage: unpack-aars.sh <target dir>
set -euo pipefail

target=$1
aars=$target/aars
unpacked=$aars/unpacked

unpack() {
  local scope=$1 classes=$2
  mkdir -p "$classes"
  for aar in "$aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    local name dir
    name=$(basename "$aar" .aar)
    dir=$unpacked/$scope/$name
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qq -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then
        unzip -qq -o "$jar" -d "$classes"
      fi
    done
  done
}

rm -rf "$unpacked"
unpack main "$target/classes"
unpack test "$target/test-classes"
