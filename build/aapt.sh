#!/bin/sh
# Unpacks the AARs that Maven copied to <target>/aars (Maven puts none on a
# classpath): their classes go to target/classes (test ones to
# target/test-classes). Then compiles the app's resources with every AAR's res/
# into <target>/app.ap_ for Robolectric and writes the R classes to
# <target>/generated-sources/r: the app's R into com.solroren.swe.sync.net (the
# committed com.brinono.ssbs.installer.R stays as it is), each library's R into
# its own package.
# Usage: aapt.sh <target dir>
set -e
target=$1
main=$(cd "$(dirname "$0")/../src/main" && pwd)
res="" pkgs=""
for kind in main test; do
    classes=$target/classes
    [ $kind = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target/aars/$kind"/*.aar; do
        d=${aar%.aar}
        rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$classes" -x 'META-INF/*'
        [ $kind = test ] && continue
        [ -d "$d/res" ] && res="$res -S $d/res"
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        [ -n "$p" ] && pkgs="$pkgs${pkgs:+:}$p"
    done
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" $res \
    -A "$main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/app.ap_" -J "$target/generated-sources/r" \
    --custom-package com.solroren.swe.sync.net --extra-packages "$pkgs"
