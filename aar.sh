#!/usr/bin/env bash
# Run by Maven before compiling. Each AAR that maven-dependency-plugin copied into target/aar/classes
# or target/aar/test-classes has its classes.jar unpacked into target/classes or target/test-classes;
# then Debian's aapt links the app's and the AARs' resources into target/resources.apk and writes the
# library R classes into target/generated-sources/aapt.
set -euo pipefail
out=target
rm -rf "$out/aar-res" "$out/generated-sources/aapt"
mkdir -p "$out/generated-sources/aapt"
res=(-S src/main/res)
packages=()
for aar in "$out"/aar/*/*.aar; do
    dir="$out/aar-res/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/$(basename "$(dirname "$aar")")"
    if [ -d "$dir/res" ]; then
        # aapt reads <id name="x"/> only in the form <item type="id" name="x"/>
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.apk" -J "$out/generated-sources/aapt" \
    --custom-package "${packages[0]}" --extra-packages "$extra"
