#!/usr/bin/env bash
# Unpacks the AAR and apklib dependencies that maven-dependency-plugin copied into target/aar,
# then generates R (app and library packages) and target/resources.ap_ with Debian's aapt, and
# writes the test_config.properties that tells Robolectric where the app's resources are.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")/.."
base=$(pwd)
out=target
gen=$out/generated-sources/r
rm -rf "$out/aar/unpacked" "$out/apklib" "$gen"
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$gen" src/main/assets

res_dirs=()
packages=()
unpack() { # $1 aar, $2 classes dir
    local dir=$out/aar/unpacked/$(basename "$1" .aar)
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$2"; fi
    for jar in "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    if [ "$2" = "$out/classes" ] && [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f | head -1)" ]; then
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}
for aar in "$out"/aar/main/*.aar; do unpack "$aar" "$out/classes"; done
for aar in "$out"/aar/test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$out/test-classes"; done
rm -f "$out/classes/META-INF/MANIFEST.MF" "$out/test-classes/META-INF/MANIFEST.MF"

# apklibs are source archives: their sources join the build, their resources join aapt's.
for apklib in "$out"/aar/main/*.apklib; do
    dir=$out/apklib/$(basename "$apklib" .apklib)
    mkdir -p "$dir" "$out/apklib/src"
    unzip -qo "$apklib" -d "$dir"
    cp -r "$dir"/src/. "$out/apklib/src/"
    res_dirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    --extra-packages "$extra" -A src/main/assets \
    -I "$framework_res" -J "$gen" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$base/$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.oblelio.android
PROPS

# The stand-in shop server's self-signed certificate; the test JVM trusts it as its trust store.
if [ ! -f "$out/shop-server.p12" ]; then
    keytool -genkeypair -alias shop -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 \
        -ext san=ip:127.0.0.1,dns:localhost -keystore "$out/shop-server.p12" -storetype PKCS12 \
        -storepass changeit -keypass changeit
fi
