#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files, extracts their classes
# into target/classes, and compiles all resources with Debian's aapt (v1).
# Run by maven-antrun-plugin in the generate-sources phase (see pom.xml).
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v unzip >/dev/null || { echo "unzip not found: apt-get install -y unzip" >&2; exit 1; }
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

res_args=()
pkgs=()
for aar in "$T"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aars/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  # library classes go straight into target/classes so javac and surefire see them
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
  # aapt v1 does not know the <id name="x"/> tag used by lifecycle 2.3+/savedstate 1.1+ (fragment 1.3+):
  # rewrite it to the equivalent <item type="id" name="x"/>. A no-op for the default versions.
  [ -d "$dir/res/values" ] && find "$dir/res" -name "*.xml" -path "*values*" -exec sed -i -E "s#<id name=\"([^\"]*)\"[[:space:]]*/>#<item type=\"id\" name=\"\1\"/>#g" {} +
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # only libraries that have resources (non-empty R.txt) reference their own R class
  if [ -s "$dir/R.txt" ] && [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  -A src/main/assets \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_" \
  --extra-packages "$extra"

# Tell Robolectric (binary resources mode) where the compiled resources are.
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.nicogamer.apliarte
PROPS
echo "aapt: $(find "$T/generated-sources/r" -name R.java | wc -l) R.java files, resources in $T/resources.ap_"
