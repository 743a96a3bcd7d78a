#!/usr/bin/env bash
# The Android build's part that Maven lacks: explodes the AARs that Maven copied into target/aar
# (main ones into target/classes, test-only ones into target/test-classes), then makes R and the
# resource apk with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
t=$PWD/target
args=() pkgs=()
rm -rf "$t/aar/x"; mkdir -p "$t/aar/x"
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  mkdir -p "$out"
  for aar in "$t/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ -s "$d/R.txt" ] || continue
    if [ -d "$d/res" ]; then
      # aapt1 takes neither of these two aapt2 forms.
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
      args+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" \
  "android_resource_apk=$t/resources.ap_" android_custom_package=com.selvenix.mobile \
  > "$t/test-classes/com/android/tools/test_config.properties"
