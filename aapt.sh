#!/usr/bin/env bash
# Run by Maven (generate-sources) after it copied the AARs to target/aar. Unpacks each AAR's
# classes into target/classes (test AARs into target/test-classes) and links the app's resources
# with the AARs' through Debian's aapt: target/resources.ap_ for Robolectric, and the R classes
# that library code loads at run time. The app's own R is the first commit's R.java.
set -euo pipefail
t=target; gen=$t/generated-sources/r
rm -rf $t/aar/unpacked $gen; mkdir -p $gen $t/aar/unpacked $t/classes $t/test-classes
res=(); pkgs=()
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for aar in $t/aar/$kind/*.aar; do
    d=$t/aar/unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d $out
    for jar in "$d"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d $out; done
    [ $kind = main ] || continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] && res+=(-S "$d/res")
  done
done
# aapt v1 takes neither aapt2's short <id name="x"/> nor the API 31 attribute android:lStar.
find $t/aar/unpacked -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $gen -F $t/resources.ap_
rm $gen/be/dornetix/survey/R.java
