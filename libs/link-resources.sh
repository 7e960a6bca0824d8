#!/usr/bin/env bash
# Unzips the AARs (classes into target/classes), compiles their resources and the app's with
# Debian's aapt2, links them against framework-res into resources.ap_ with the R classes, and
# tells Robolectric where the linked resources and the manifest are.
set -euo pipefail
target=$1; main=$(cd "$2" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-x; gen=$target/generated-sources/r; classes=$target/classes
if [ -f "$target/resources.ap_" ] && [ -d "$gen/com" ] && [ -f "$classes/com/android/tools/test_config.properties" ] \
   && [ -z "$(find "$main/res" "$main/AndroidManifest.xml" "$target/aar" "$0" "$(dirname "$0")/Jetify.java" -newer "$target/resources.ap_" 2>/dev/null | head -1)" ]; then
  exit 0  # nothing changed since the last link
fi
rm -rf "$work" "$gen"; mkdir -p "$work/flat" "$gen" "$classes"
links=(); packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir=$work/$name
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  # Kotlin finds a library's top-level functions (core-ktx's isGone, ViewGroup.get...) through its kotlin_module
  [ -f "$dir/classes.jar" ] && { unzip -q -o "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$classes" 2>/dev/null || true; }
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$work/flat/$name.zip"
    links+=(-R "$work/flat/$name.zip")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
app=()
if [ -d "$main/res" ]; then
  aapt2 compile --dir "$main/res" -o "$work/flat/app.zip"
  app=(-R "$work/flat/app.zip")
fi
# SmartRefreshLayout's AARs still name the support library: rewrite them to androidx.
java -cp "$target/tools/asm.jar:$target/tools/asm-commons.jar" "$(dirname "$0")/Jetify.java" "$classes/com/scwang"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest "$main/AndroidManifest.xml" "${links[@]}" "${app[@]}" \
  --auto-add-overlay --java "$gen" --extra-packages "$extra" -o "$target/resources.ap_"
mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
PROPS
