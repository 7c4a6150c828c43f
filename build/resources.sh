#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes where javac and the tests see them, and
# makes R and the resources apk with Debian's aapt. Run by Maven (pom.xml) in generate-sources.
# Arguments: project dir, build dir.
set -euo pipefail
base=$1 target=$2
classes=$target/classes tests=$target/test-classes gen=$target/generated-sources/r
mkdir -p "$classes" "$tests/com/android/tools" "$gen"
res=() pkgs=()
for aar in "$target"/aars/all/*.aar; do
  name=$(basename "$aar" .aar) d=$target/aars/x/$name
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  if [ -f "$target/aars/main/$name.aar" ]; then
    out=$classes
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  else
    out=$tests   # AARs only the tests use (androidx.test)
  fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$gen" -F "$target/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=bf.airtel.airbalance\n' \
  "$target/resources.ap_" "$base/src/main/AndroidManifest.xml" > "$tests/com/android/tools/test_config.properties"
