#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (it puts no AAR on a class path): their
# classes into target/classes (test AARs into target/test-classes), their resources merged with
# the app's by Debian's aapt into target/resources.ap_, with R classes for every library package.
# Also writes Robolectric's test_config.properties. Called by pom.xml at generate-sources.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
app_package=cn.syretix.yinsou

unpack_classes() { # aar-dir out-dir
  local kind=$1 out=$2 aar name dir
  mkdir -p "$out"
  for aar in "$target/aars/$kind"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar-x/$kind/$name
    [ -f "$dir/.done" ] && [ -f "$out/.aars-unpacked" ] && continue
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      # Exit 11: one of the excluded names is not in this jar.
      unzip -qq -o "$jar" -d "$out" -x 'module-info.class' 'META-INF/versions/*' 'META-INF/MANIFEST.MF' 2>/dev/null \
        || [ $? -eq 11 ]
    done
    touch "$dir/.done"
  done
  touch "$out/.aars-unpacked"
}
unpack_classes main "$target/classes"
unpack_classes test "$target/test-classes"

# Library resources, rewritten for Debian's aapt (API 29): it knows no android:lStar and reads
# aapt2's <id name=…> only as <item type="id" name=…>.
res_args=(-S "$root/src/main/res")
packages=()
for dir in "$target"/aar-x/main/*/; do
  if [ -d "$dir/res" ]; then
    fixed=$target/aar-res/$(basename "$dir")
    if [ ! -d "$fixed" ]; then
      mkdir -p "$fixed" && cp -r "$dir/res" "$fixed/"
      find "$fixed/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
        -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' {} +
    fi
    res_args+=(-S "$fixed/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" "$target/assets"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -A "$target/assets" -I "$framework" -F "$target/resources.ap_" -J "$gen" --extra-packages "$extra"

# The committed R.java is the app's R: its pinned ids must be the ones aapt gave.
app_r=$gen/${app_package//.//}/R.java
for field in app_name Theme_YinSou ic_launcher; do
  committed=$(grep -o "$field = [0-9]*" "$root/src/main/java/${app_package//.//}/R.java" | grep -o '[0-9]*$')
  given=$(grep -o "int $field=0x[0-9a-f]*" "$app_r" | grep -o '0x.*')
  [ "$((given))" = "$committed" ] || { echo "R.$field: aapt gave $given, R.java has $committed" >&2; exit 1; }
done
rm "$app_r"
# androidx.core reads this styleable index, which the dropped android:lStar attribute would give.
sed -i 's/\(public static final int ColorStateListItem_lStar=\)\([0-9]*\);/&\n        public static final int ColorStateListItem_android_lStar=\2;/' \
  "$gen/androidx/core/R.java"
find "$gen" -name R.java > "$target/r-sources.txt"
javac -nowarn -encoding UTF-8 --release 17 -d "$target/classes" "@$target/r-sources.txt"

# Robolectric's binary resources for the tests.
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=$app_package
PROPS
