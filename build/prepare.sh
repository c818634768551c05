#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies onto the class path,
# makes R and the resource package with aapt, the test config Robolectric reads and the stub
# servers' keystore.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
unpack() { # aar-folder classes-folder
  for aar in "$1"/*.aar; do
    [[ -e $aar ]] || continue
    d=${aar%.aar}
    if [[ -e $d/.done ]]; then continue; fi
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$OLDPWD/$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [[ -e $j ]]; then (cd "$2" && jar xf "$OLDPWD/$j"); fi
    done
    touch "$d/.done"
  done
}
unpack $t/aars/main $t/classes
for aar in $t/aars/test/*.aar; do
  if [[ -e $t/aars/main/${aar##*/} ]]; then rm -f "$aar"; fi
done
unpack $t/aars/test $t/test-classes
rm -rf $t/classes/META-INF $t/test-classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  -S $t/aars/main/appcompat-v7-25.3.1/res -S $t/aars/main/facebook-android-sdk-3.23.1/res \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat:com.facebook.android \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.synerel.ableroad
CONF
if [[ stubs/hosts -nt $t/stubs.p12 ]]; then
  rm -f $t/stubs.p12
  keytool -genkeypair -keystore $t/stubs.p12 -storetype PKCS12 -storepass changeit -keypass changeit \
    -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
    -ext "SAN=$(awk 'NR == 1 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (i > 2 ? "," : ""), $i }' stubs/hosts)" >/dev/null
fi
