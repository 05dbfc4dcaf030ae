#!/usr/bin/env bash
# Gathers the sources that are in the build (src/main/java and each stubs/<name>/ but stubs/server,
# less the files listed in outside-build.txt) into target/sources; unpacks the AARs that
# maven-dependency-plugin copied (classes into target/classes, test-only AARs into target/test-classes);
# runs Debian's aapt (v1) to make R.java for the app and each library package, and resources.ap_.
# Usage: android-prepare.sh <basedir> <build directory> <app package>
set -euo pipefail
B=$1 T=$2 APP_PKG=$3
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

APP_RES=${APP_RES:-$B/src/main/res}
SRC=$T/sources X=$T/aars-x GEN=$T/generated-sources/aapt OUT=$T/android
rm -rf "$SRC" "$GEN" "$OUT"
mkdir -p "$SRC" "$X" "$GEN" "$OUT" "$T/classes" "$T/test-classes"
cp -r "$B/src/main/java/." "$SRC/"
shopt -s nullglob
for d in "$B"/stubs/*/; do [ "$(basename "$d")" = server ] || cp -r "$d." "$SRC/"; done
find "$SRC" -name '*.md' -delete
if [ -f "$B/outside-build.txt" ]; then grep -v '^\s*\(#\|$\)' "$B/outside-build.txt" | while read -r f; do rm -f "$SRC/$f"; done; fi

res_args=() pkgs=()
unpack() { # $1 = aar, $2 = class output dir
  local aar=$1 dest=$2 n d p
  n=$(basename "$aar" .aar); d=$X/$n
  if [ ! -d "$d" ]; then mkdir -p "$d"; unzip -q -o "$aar" -d "$d"; fi
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  # libraries whose code refers to their own R (non-empty R.txt) need an R class in their package;
  # com.android.databinding.library has its R committed in the project
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && [ "$p" != com.android.databinding.library ] && pkgs+=("$p")
  fi
  return 0
}
declare -A main_aars=()
for aar in "$T"/aars/main/*.aar; do [ -f "$aar" ] || continue; main_aars[$(basename "$aar")]=1; unpack "$aar" "$T/classes"; done
for aar in "$T"/aars/test/*.aar; do [ -f "$aar" ] || continue; [ -n "${main_aars[$(basename "$aar")]:-}" ] || unpack "$aar" "$T/test-classes"; done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -I "$FRAMEWORK_RES" \
  -S "$APP_RES" "${res_args[@]}" \
  -J "$GEN" --extra-packages "$extra" --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"
