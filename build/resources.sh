#!/usr/bin/env bash
# Unpacks the copied AARs, puts their classes on the class path, compiles the app's resources together with
# theirs by aapt (R.java for the app and each library package), and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for file in $(find "$target/aars" -name '*.aar'); do
    dir="${file%.aar}"
    [ -d "$dir" ] || unzip -qo "$file" -d "$dir"
done
res_args=()
packages=()
for aar in $(find "$target/aars" -name AndroidManifest.xml -printf '%h\n' | sort); do
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res_args+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/generated-sources/r" \
    -F "$target/app.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.priteren.panduaniduladha
PROPS
