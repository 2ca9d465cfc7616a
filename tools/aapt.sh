#!/bin/bash
# Unpacks the AARs (their classes.jar joins the class path), then makes R for the app and for each AAR with
# resources, and the resource package Robolectric reads, with Debian's aapt.
# Usage: aapt.sh <build directory> <framework-res.apk>
set -e
target=$(realpath "$1")
unpack() { # <aar files> <unpacked aars> <classes>
    mkdir -p "$3"
    for file in "$1"/*.aar; do
        dir="$2/$(basename "$file" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            (cd "$dir" && jar xf "$file" && cd "$3" && jar xf "$dir/classes.jar")
        fi
    done
}
unpack "$target/aar-files" "$target/aar" "$target/classes"
unpack "$target/test-aar-files" "$target/test-aar" "$target/test-aar-classes"
res=()
packages=()
for aar in "$target"/aar/*/; do
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$2" \
    -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"
