#!/usr/bin/env bash
# Puts the Android libraries (AARs) on the class paths and makes R with Debian's aapt:
# each AAR's classes.jar goes into target/classes (test-only AARs: target/test-classes),
# its res is cleaned for aapt 10 (<id> tags, -v30+ folders, android:lStar), and aapt packs
# src/main/res with every AAR's res into target/aapt/resources.ap_ that Robolectric loads.
set -euo pipefail
target=${1:-target}
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt" "$target/aapt"
unpack() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$(realpath "$1")"); fi; }
for scope in main test; do
  out=$target/classes; [ "$scope" = test ] && out=$target/test-classes
  for aar in "$target/aar-files/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$scope" = test ] && [ -e "$target/aar-files/main/$(basename "$aar")" ] && continue
    dir=$target/aar/$(basename "$aar" .aar)
    [ "$dir/.done" -nt "$aar" ] && [ -e "$out/.aar-$(basename "$dir")" ] && continue
    rm -rf "$dir"; mkdir -p "$dir"; unpack "$aar" "$dir"
    [ -f "$dir/classes.jar" ] && unpack "$dir/classes.jar" "$out"
    for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unpack "$jar" "$out"; done
    if [ -d "$dir/res" ]; then
      find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
      find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>##g' -e 's#android:lStar="[^"]*"##g' {} +
    fi
    touch "$dir/.done" "$out/.aar-$(basename "$dir")"
  done
done
res=(); pkgs=()
for dir in "$target"/aar/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/aapt" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$target/aapt/resources.ap_" >/dev/null
# androidx.core reads ColorStateListItem_android_lStar on API 31+: alias it to the app's lStar index
for r in $(grep -rl 'ColorStateListItem_lStar' "$target/generated-sources/aapt"); do
  grep -q ColorStateListItem_android_lStar "$r" || sed -i 's#^\(\s*\)public static final int ColorStateListItem_lStar = \([0-9]*\);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#' "$r"
done
