#!/bin/bash
# Runs in generate-sources: target/aar/*.aar give their classes to target/classes and their res/ and
# package to aapt, which writes R and target/app.ap_; target/test-aar/*.aar give their classes to
# target/test-aar-classes.
set -euo pipefail
B=$1; T=$2; FW=$3
GEN=$T/generated-sources/r
rm -rf "$GEN" "$T/aar-x"; mkdir -p "$GEN" "$T/classes" "$T/test-aar-classes"
S=(); P=()
for a in "$T"/aar/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && S+=(-S "$d/res")
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for a in "$T"/test-aar/*.aar; do
  [ -e "$a" ] || continue
  unzip -p "$a" classes.jar > "$T/tmp-classes.jar"
  unzip -qo "$T/tmp-classes.jar" -d "$T/test-aar-classes"; rm -f "$T/tmp-classes.jar"
done
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${S[@]}" \
  -A "$B/src/main/assets" -I "$FW" \
  --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -J "$GEN" -F "$T/app.ap_"
