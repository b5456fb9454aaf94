#!/usr/bin/env bash
# Run by Maven (generate-sources): turns the AARs that Maven copied into plain classes and one
# resource table, as an Android build would. Each AAR's classes.jar is unpacked into target/classes
# (test ones into target/test-classes); one aapt run over src/main/res and every AAR's res writes
# the resource apk and the R classes; Robolectric finds the app through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar/x" "$T/generated-sources/aapt"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"
res=() packages=()
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  x="$T/aar/x/$name"
  unzip -q -o "$aar" -d "$x"
  out="$T/test-classes"
  [ -f "$T/aar/main/$name.aar" ] && out="$T/classes"
  [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d "$out"
  if [ -d "$x/res" ]; then
    # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$x/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res+=(-S "$x/res")
  fi
  if [ -s "$x/R.txt" ]; then
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
    # androidx.recyclerview.R is written by hand in src/main/java.
    [ "$package" != androidx.recyclerview ] && packages+=("$package")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$T/generated-sources/aapt" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" --auto-add-overlay --no-version-vectors \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.apk"
# androidx.core reads ColorStateListItem_android_lStar: the index of lStar, whose android: twin was dropped.
find "$T/generated-sources/aapt" -name R.java -exec perl -0pi -e \
  's/(int ColorStateListItem_lStar\s*=\s*(\d+);)/$1 public static final int ColorStateListItem_android_lStar = $2;/' {} +
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=br.com.oblarel.mobile
PROPS
