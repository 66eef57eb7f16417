#!/usr/bin/env bash
# Build step run by Maven in generate-sources: puts the support library's AAR classes on the
# class paths, and has Debian's aapt make R and the resources apk from src/main/res and the AARs'
# resources. Robolectric finds the apk through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aars/res" "$t/generated-sources/r" "$t/android"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aars/res" "$t/generated-sources/r" "$t/android"

# Each AAR's classes.jar is unpacked into the given class folder; its res folder is kept for aapt.
unpack() {
    local dir=$1 out=$2 aar name
    for aar in "$dir"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        rm -rf "$t/aars/tmp" && mkdir -p "$t/aars/tmp"
        unzip -q -o "$aar" classes.jar 'res/*' -d "$t/aars/tmp" 2>/dev/null || true
        [ -f "$t/aars/tmp/classes.jar" ] && unzip -q -o "$t/aars/tmp/classes.jar" -d "$out" -x "META-INF/*" > /dev/null 2>&1
        [ -d "$t/aars/tmp/res" ] && mv "$t/aars/tmp/res" "$t/aars/res/$name"
    done
    rm -rf "$t/aars/tmp"
}
unpack "$t/aars/main" "$t/classes"
unpack "$t/aars/test" "$t/test-classes"

res_args=(-S src/main/res)
for d in "$t"/aars/res/*; do res_args+=(-S "$d"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.compat \
    -J "$t/generated-sources/r" -F "$t/android/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/android/resources.ap_
android_custom_package=com.jalleza.gizmootlib
PROPS
