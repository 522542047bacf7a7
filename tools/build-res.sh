#!/usr/bin/env bash
# Runs in generate-sources, after maven-dependency-plugin copied the AARs to <target>/aar/{main,test}.
# 1. unpack AARs (classes -> target/classes or target/test-classes, res -> target/aar-x)
# 2. make library res/ acceptable to aapt v1 (tools/ResPrep.java)
# 3. aapt v1: resources.ap_ + R.java for the app package and every library package
# 4. com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=${1:-$(pwd)}
T=${2:-$BASE/target}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
PREP="$BASE/tools/ResPrep.java"
X="$T/aar-x"; GEN="$T/generated-sources/r"
rm -rf "$X" "$GEN" "$T/res-compat"; mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes"

java "$PREP" extract "$T/aar/main" "$X" "$T/classes"
java "$PREP" extract "$T/aar/test" "$T/aar-x-test" "$T/test-classes"

LIBRES=(); PKGS=()
for d in "$X"/*/; do
  [ -s "$d/R.txt" ] || continue                      # library has no resources -> no R class needed
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] && LIBRES+=("${d%/}/res")
done
java "$PREP" "$FW" "$T/res-compat" "ro:$BASE/src/main/res" "${LIBRES[@]}"

SDIRS=(-S "$BASE/src/main/res")                       # first -S wins on conflicts
for r in "${LIBRES[@]}"; do SDIRS+=(-S "$r"); done
SDIRS+=(-S "$T/res-compat")
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --max-res-version 29 \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" "${SDIRS[@]}" \
  -J "$GEN" --extra-packages "$EXTRA" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.dalvorix.dutytracker
PROPS
