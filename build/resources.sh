#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied to target/aar: their classes go on the class path
# (test-only ones on the test class path), their res and packages to aapt, which writes R for the
# app and each library and the resource APK that Robolectric reads.
set -euo pipefail
t=target
res=()
packages=()
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for aar in $t/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    out=$t/aar/unpacked/$name
    rm -rf "$out" && mkdir -p "$out" && unzip -qo "$aar" -d "$out"
    classes=$t/test-classes
    if [ -f "$t/aar/main/$name.aar" ]; then
        classes=$t/classes
        [ -d "$out/res" ] && res+=(-S "$out/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml")")
    fi
    [ -f "$out/classes.jar" ] && unzip -qo "$out/classes.jar" -d "$classes" -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $t/generated-sources/r -F $t/resources.apk
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
PROPS
