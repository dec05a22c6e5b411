#!/usr/bin/env bash
# Build step run by Maven (initialize): puts the AARs' classes on the class path, makes R with
# Debian's aapt, compiles the .aidl files with Debian's aidl, and writes Robolectric's test config.
# Usage: aar.sh <build dir> <framework-res.apk>
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
out=$1
framework=$2
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/generated-sources/aidl" "$out/test-classes/com/android/tools"

resdirs=()
packages=()
for file in "$out"/aars/*.aar; do
    aar=${file%.aar}/
    unzip -qo "$file" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$aar" 2>/dev/null || true
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$out/classes" 2>/dev/null
    done
    if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
        resdirs+=(-S "$aar"res)
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)
        [ "$pkg" != androidx.recyclerview ] && packages+=("$pkg")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${resdirs[@]}" \
    -I "$framework" -F "$out/resources.ap_" -J "$out/generated-sources/r" --extra-packages "$extra"

for root in src/main/aidl stubs/aidl; do
    find "$top/$root" -name '*.aidl' | while read -r file; do
        aidl -I"$top/src/main/aidl" -I"$top/stubs/aidl" -o"$out/generated-sources/aidl" "$file"
    done
done

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.beldevio.main
EOF
