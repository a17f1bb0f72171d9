#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources:  aapt.sh <target dir> <framework-res.apk>
# Unzips each AAR that maven-dependency-plugin copied to <target>/aars (its classes.jar into
# <target>/classes, so the classes are on both class paths) and runs aapt once: R.java for the app
# and each library package into <target>/generated-sources/r, resources and assets into
# <target>/res.ap_, which Robolectric reads.
set -euo pipefail
T=$1; FW=$2; cd "$(dirname "$0")"
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need aapt and $FW (apt-get install aapt android-framework-res)" >&2; exit 1; }
rm -rf "$T/aar"; mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"; res=(); pkgs=()
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Debian's aapt v1 rejects <id name="x"/> (lifecycle-runtime, -viewmodel, savedstate)
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name=("[^"]*") */>#<item type="id" name=\1/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$extra" -I "$FW" \
  -J "$T/generated-sources/r" -F "$T/res.ap_"
