#!/usr/bin/env bash
# Android build step, run by exec-maven-plugin in generate-sources:
#  1. unpack each AAR (lists written by dependency:build-classpath): classes.jar (+ libs/*.jar)
#     into target/classes (main) or target/test-classes (test-only AARs such as androidx.test:monitor)
#  2. aapt: R.java for the app package + extra packages + every AAR's package, and resources.ap_
#  3. com/android/tools/test_config.properties for Robolectric
#  4. target/src: src/main/java and stubs/java, less the first-commit files that build/kept-out.txt names
set -euo pipefail
BASE=$1 T=$2 PKG=$3 EXTRA=$4
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
RES=() PKGS=()
unpack() {   # $1 = file with ':'-separated AAR paths, $2 = classes dir
  [ -s "$1" ] || return 0
  mkdir -p "$2"
  local aar d
  for aar in $(tr ':' ' ' < "$1"); do
    d=$T/aar/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -q -o "$j" -d "$2"
    done
    [ "$2" = "$T/classes" ] || continue        # test AARs: classes only
    [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
unpack "$T/aar-main.txt" "$T/classes"
unpack "$T/aar-test.txt" "$T/test-classes"

GEN=$T/generated-sources/r
rm -rf "$GEN" && mkdir -p "$GEN"
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
X=$(IFS=:; echo "${EXTRA}${PKGS[*]:+:${PKGS[*]}}")
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES[@]}" "${ASSETS[@]}" \
  -I "$FW" -J "$GEN" --extra-packages "$X" -F "$T/resources.ap_"

P=$T/test-classes/com/android/tools
mkdir -p "$P"
cat > "$P/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS

SRC=$T/src
rm -rf "$SRC" && mkdir -p "$SRC"
cp -r "$BASE/src/main/java/." "$BASE/stubs/java/." "$SRC/"
[ -f "$BASE/build/kept-out.txt" ] && sed -n 's#^src/main/java/##p' "$BASE/build/kept-out.txt" | (cd "$SRC" && xargs -r rm -f)
