#!/usr/bin/env bash
# Does the Android build's part that Maven lacks: puts the unpacked AARs' classes on the class
# path, compiles all resources with aapt into one package for Robolectric and makes the libraries'
# R classes.
set -e
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p "$t/classes"
for a in "$t"/aar/*.aar; do mkdir -p "${a%.aar}" && (cd "${a%.aar}" && jar xf "$a" && cd "$t/classes" && jar xf "${a%.aar}/classes.jar"); done
sed -i -e '/<attr name="android:lStar"\/>/d' -e 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' "$t"/aar/*/res/values/values.xml
packages=com.getcapacitor.android$(sed -n 's/.*package="\([^"]*\)".*/:\1/p' "$t"/aar/*/AndroidManifest.xml | tr -d '\n')
rm -rf "$t/r" "$t/assets" && mkdir -p "$t/r" "$t/assets" && cp -r $cap/assets/. src/main/assets/. "$t/assets"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S $cap/res \
	$(for d in "$t"/aar/*/res; do echo "-S $d"; done) --extra-packages "$packages" -A "$t/assets" -F "$t/app.apk" -J "$t/r"
rm "$t/r/site/zalnelor/app/R.java"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/app.apk
android_custom_package=site.zalnelor.app
END
