#!/bin/bash
# Build step run by Maven at generate-sources (see pom.xml): unpacks the AARs that copy-dependencies
# put in TARGET/aar/main and TARGET/aar/test, copies their classes into TARGET/classes (test-only ones
# into TARGET/test-classes), then runs Debian's aapt once over the app's and the AARs' resources to
# make the R classes (TARGET/generated-sources/r) and the resource apk that Robolectric loads.
# Usage: aar.sh TARGET FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
res=()
packages=()
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/assets"
for scope in main test; do
    classes=classes
    [ "$scope" = test ] && classes=test-classes
    for aar in "$target/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/unpacked/$(basename "$aar" .aar)"
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$target/$classes"
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ]; then
            # aapt v1 does not know aapt2's <id name="x"/>
            { grep -rlZ '<id name=' "$dir/res" || true; } | xargs -0 -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$extra" -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.apk"
