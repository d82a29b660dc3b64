#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}, puts their classes
# on the class path (main -> target/classes, test -> target/test-classes), links all resources with
# Debian's aapt v1 into target/app.ap_, writes library R classes and Robolectric's test_config.
set -e
T=target; RES=$T/aar-res; GEN=$T/generated-sources/aapt
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf $RES $GEN $T/aar-jars; mkdir -p $RES $GEN $T/aar-jars $T/classes $T/test-classes/com/android/tools
S=""; P=""
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    n=$(basename $aar .aar); d=$RES/$n; mkdir -p $d $T/aar-jars/$n
    unzip -qo $aar 'classes.jar' 'libs/*.jar' -d $T/aar-jars/$n 2>/dev/null || true
    for j in $(find $T/aar-jars/$n -name '*.jar'); do unzip -qo $j -d $out; done
    unzip -qo $aar AndroidManifest.xml -d $d
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
    if unzip -qo $aar 'res/*' -d $d 2>/dev/null; then
      # aapt v1 does not know aapt2's <id name=".."/> shorthand, nor android:lStar (API 31; Debian's framework-res is API 29)
      find $d/res -name '*.xml' -path '*/values*' -exec sed -i -e 's#<id name=#<item type="id" name=#g' -e '/<attr name="android:lStar"\/>/d' {} +
      S="$S -S $d/res"
    fi
  done
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I "$FW" -F $T/app.ap_ -J $GEN --extra-packages "${P#:}"
rm -f $GEN/ru/bririnix/android/R.java   # the app's R.java is committed with fixed ids
# Every resource of src/main/res must be linked with the id that the committed R.java gives it.
aapt dump resources $T/app.ap_ | sed -n 's/^ *spec resource \(0x[0-9a-f]*\) ru.bririnix.android:\([a-z]*\)\/\([^:]*\):.*/\2 \3 \1/p' | tr . _ > $T/linked-ids.txt
awk '/static final class/{c=$5} /static int/{gsub(/[;=]/," "); print c, $4, $5}' src/main/java/ru/bririnix/android/R.java > $T/r-ids.txt
grep -ho '<[a-z]* name="[^"]*"' src/main/res/values/strings.xml src/main/res/values/styles.xml | sed 's/<\([a-z]*\) name="\([^"]*\)"/\1 \2/' | tr . _ |
while read c n; do
  id=$(awk -v c=$c -v n=$n '$1 == c && $2 == n { print $3 }' $T/linked-ids.txt)
  grep -qx "$c $n $id" $T/r-ids.txt || { echo "$c/$n=$id differs from R.java" >&2; exit 1; }
done
mkdir -p $T/assets
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=ru.bririnix.android
EOP
