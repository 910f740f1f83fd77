# Unpacks the AARs onto the class path and links their resources and the app's with aapt into R, res.apk and Robolectric's test_config.
set -e
cd target
rm -rf x && mkdir -p x r classes test-classes/com/android/tools
S= P=
for a in aar/*.aar; do
  d=x/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d classes; done
  if [ -n "$(ls $d/res 2>/dev/null)" ]; then
    sed -i 's/<id name=/<item type="id" name=/' $d/res/values*/*.xml
    S="$S -S $d/res" P="$P:$(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -d'"' -f2)"
  fi
done
m=$PWD/../src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $m -S ../src/main/res $S -I /usr/share/android-framework-res/framework-res.apk -J r --extra-packages ${P#:} -F res.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.gl.doutu\n' $m $PWD/res.apk >test-classes/com/android/tools/test_config.properties
