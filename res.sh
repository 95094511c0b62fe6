set -e
T=target; A=$T/aars
for a in $A/*.aar; do d=${a%.aar}; rm -rf $d; unzip -q -o $a -d $d; unzip -q -o $d/classes.jar -d $T/classes; done
find $A -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
find $A -path '*/res/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
S=""; P=""
for d in $A/*; do [ -d $d/res ] && S="$S -S $d/res" && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"; done
# Assets: the app's own, plus the IEEE MAC vendor list (Debian ieee-data) that macvendor.VendorDatabase reads as oui.txt
rm -rf $T/assets; mkdir -p $T/assets; cp -r src/main/assets/. $T/assets/; cp /usr/share/ieee-data/oui.txt $T/assets/oui.txt
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res -A $T/assets $S -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages ${P#:}
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/classes/com/android/tools/test_config.properties 2>/dev/null || { mkdir -p $T/classes/com/android/tools; printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/classes/com/android/tools/test_config.properties; }
