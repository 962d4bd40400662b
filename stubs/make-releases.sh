#!/usr/bin/env bash
# Builds the stand-in release APKs that the stand-in update server serves: real APKs made by aapt from a
# small manifest, signed with jarsigner. releases/ is signed by the stand-in release key (release.p12,
# pinned in src/main/assets); the other folders each break one rule that prepare checks.
set -euo pipefail
cd "$(dirname "$0")"
other=$(mktemp -d)/other.p12
keytool -genkeypair -keystore "$other" -storetype PKCS12 -storepass changeit -alias release -keyalg RSA \
  -keysize 2048 -validity 36500 -dname "CN=Another key" >/dev/null 2>&1
release() { # folder, file build, package, versionCode, key store
  mkdir -p "$1" && work=$(mktemp -d)
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" android:versionCode="%s" android:versionName="1.0.%s"><uses-sdk android:minSdkVersion="31" android:targetSdkVersion="34"/><application/></manifest>' \
    "$3" "$4" "$4" > "$work/AndroidManifest.xml"
  aapt package -f -M "$work/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$1/$2.apk"
  jarsigner -keystore "$5" -storepass changeit "$1/$2.apk" release >/dev/null
}
release releases 127 com.dorvevan.apprebu 127 release.p12
release releases 128 com.dorvevan.apprebu 128 release.p12
release releases-other-key 127 com.dorvevan.apprebu 127 "$other"
release releases-other-build 127 com.dorvevan.apprebu 130 release.p12
release releases-other-package 127 com.dorvevan.other 127 release.p12
