#!/usr/bin/env bash
# Unpacks the AARs onto the class paths and compiles the app's resources with aapt
# (R classes, resource package and the test_config.properties that Robolectric reads).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar"
unpack() { # $1 aar folder, $2 classes folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
      done
    fi
  done
}
unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"
res=() packages=(androidx.preference com.jude.swipbackhelper)
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res[@]}" -J "$target/generated-sources/r" \
  --custom-package com.gartevia.studios.swipeforfacebookpro --extra-packages "$extra" \
  -F "$target/swipeforfacebook.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/swipeforfacebook.ap_
PROPS
# The stand-in server's key (stubs/standin) and the hosts file that points Facebook's host names at it.
standin="$target/standin"
mkdir -p "$standin"
hosts="m.facebook.com mbasic.facebook.com free.facebook.com www.facebook.com facebook.com graph.facebook.com scontent.facebook.com www.messenger.com messenger.com"
echo "${STANDIN_IP:-127.0.0.1} $hosts" > "$standin/hosts"
echo "127.0.0.1 localhost" >> "$standin/hosts"
if [ ! -f "$standin/server.p12" ]; then
  san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=m.facebook.com \
    -ext "SAN=${san%,}" -keystore "$standin/server.p12" -storetype PKCS12 -storepass standin -keypass standin 2>/dev/null
fi
