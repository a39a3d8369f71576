#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks each AAR (classes into target/classes, res/ for aapt),
# links the app's resources with Debian's aapt into R.java and the resource APK, and writes the
# config through which Robolectric finds that APK and the manifest.
set -euo pipefail
cd "$(dirname "$0")"
top=$(pwd)
out=$top/target
mkdir -p "$out/classes/com/android/tools" "$out/generated-sources/r" "$out/aar-x"
res_args=() pkgs=()
for aar in "$out"/aar/*.aar; do
  dir=$out/aar-x/$(basename "$aar" .aar)
  rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  [ -f "$dir/classes.jar" ] && (cd "$out/classes" && jar xf "$dir/classes.jar")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$out/classes/META-INF"
# androidx.core names android:lStar (Android 12), which Android 10's framework-res lacks: it is linked
# without it, and its styleable index is given core's own lStar attribute (below).
sed -i '/<attr name="android:lStar"\/>/d' "$out"/aar-x/*/res/values/values.xml
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/resources.ap_" ${extra:+--extra-packages "$extra"}
sed -i 's/^\( *public static \(final \)\?int ColorStateListItem_lStar *= *\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \3;/' \
  "$out/generated-sources/r/androidx/core/R.java"
cat > "$out/classes/com/android/tools/test_config.properties" <<CONF
android_resource_apk=$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.beltetra.matrixcall
CONF
