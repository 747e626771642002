#!/usr/bin/env bash
# Run by Maven in target/: puts the AARs' classes on the class paths, makes resources.ap_ and the
# androidx R classes with aapt, and the stub server's key store ($1), which the tests trust.
set -euo pipefail
unpack() {
    for aar in aars/$1/*.aar; do
        dir=aar/$(basename "$aar" .aar) && mkdir -p "$dir"
        unzip -qo "$aar" classes.jar 'res/*' -d "$dir" || [ $? = 11 ]  # 11: no res/ in this AAR
        [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$2"
    done
}
unpack main classes
unpack test test-classes
rm -rf r && mkdir -p r
aapt package -f -m -M ../src/main/AndroidManifest.xml -S ../src/main/res \
    -S aar/startup-runtime/res -S aar/work-runtime/res --auto-add-overlay \
    --extra-packages androidx.startup:androidx.work \
    -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J r
rm r/com/lorbemex/R.java
[ -f "$1" ] || keytool -genkeypair -alias localhost -keyalg RSA -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost -storetype PKCS12 -keystore "$1" -storepass changeit
