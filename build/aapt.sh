#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the unpacked Android libraries (AARs) in the
# build and makes R with Debian's aapt, then tells Robolectric where the app's resources are.
set -euo pipefail
target="$1"
aars="$target/aars"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/robolectric/com/android/tools"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$aars/$name"
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && unzip -qo "$aar")
    if [ -f "$dir/classes.jar" ]; then
        # androidx.test's monitor is for the tests alone
        case "$name" in
            monitor*|espresso*) out="$target/aar-test-classes" ;;
            *) out="$target/classes" ;;
        esac
        mkdir -p "$out"
        (cd "$out" && unzip -qo "$dir/classes.jar")
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    case "$name" in monitor*|espresso*) ;; *) [ -n "$package" ] && packages+=("$package") ;; esac
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.quanora.faststras
PROPS
