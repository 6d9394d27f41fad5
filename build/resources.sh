#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar, puts their classes on the class path
# (target/classes), and compiles the app's resources merged with theirs through Debian's aapt.
# The R classes of the libraries are generated; the app's and cardview's committed R.java stay.
set -euo pipefail
aars=target/aar
out=target/generated-sources/r
mkdir -p target/classes "$out"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    if [ -d "$dir/res" ]; then
        # aapt2-only syntax and API 31 attributes that this aapt can't read
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/(<attr[^>]*name="android:[^"]*")[^>]*format="[^"]*"/\1/g' \
            -e 's/(<attr[^>]*)format="[^"]*"([^>]*name="android:[^"]*")/\1\2/g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -0 '' \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F target/resources.ap_ -J "$out" --extra-packages "$extra"
rm -f "$out/com/belmevex/vn/R.java" "$out/androidx/cardview/R.java"
core="$out/androidx/core/R.java"
lstar=$(sed -n 's/.*int ColorStateListItem_lStar *= *\([^;]*\);.*/\1/p' "$core" | head -n 1)
sed -i "0,/public static final int ColorStateListItem_lStar/s//public static final int ColorStateListItem_android_lStar = $lstar;\n        &/" "$core"
