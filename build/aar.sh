#!/bin/bash
# usage: aar.sh framework-res.apk <aar dir> <target dir> <classes dir> <test-classes dir> <AndroidManifest.xml>
# 1. unzip each copied AAR to <aar dir>/{main,test}/<name>/
# 2. classes.jar + libs/*.jar of main AARs -> classes dir; of test AARs -> test-classes dir
# 3. aapt: R.java for the app package and every AAR package, plus the binary resource apk
set -euo pipefail
FRAMEWORK="$1"; AARS="$2"; OUT="$3"; CLASSES="$4"; TEST_CLASSES="$5"; MANIFEST="$6"
BASE="$(cd "$(dirname "$0")/.." && pwd)"
for scope in main test; do
  dest="$CLASSES"; [ $scope = test ] && dest="$TEST_CLASSES"
  mkdir -p "$dest"
  for f in "$AARS/$scope-files"/*.aar; do
    [ -e "$f" ] || continue
    d="$AARS/$scope/$(basename "$f" .aar)"
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -q -o "$j" -x 'META-INF/*' -d "$dest" || [ $? -eq 11 ]  # 11: nothing under META-INF
    done
  done
done
RES_ARGS=(); PKGS=()
for d in "$AARS"/main/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
mkdir -p "$OUT/generated-sources/r"
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
set -x
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" \
  -J "$OUT/generated-sources/r" \
  --extra-packages "$EXTRA" \
  -F "$OUT/resources.ap_"
