#!/usr/bin/env bash
# Makes AAR dependencies usable in a plain Maven build without the Android SDK:
#   1. unpacks every AAR that maven-dependency-plugin copied to $AAR_FILES and puts its classes
#      (classes.jar, libs/*.jar) into $CLASSES (= target/classes, so they are on every class path);
#   2. rewrites the AARs' res/ for Debian's aapt v1 and API 29's framework-res.apk;
#   3. links app res + AAR res with aapt into $OUT/resources.ap_ and R.java files (the app's and
#      one per AAR package with resources) under $OUT/generated-sources/r;
#   4. writes Robolectric's com/android/tools/test_config.properties into $TEST_CLASSES.
# Needs: bash, unzip, sed, grep, find, aapt (Debian packages: aapt android-framework-res unzip).
set -euo pipefail
: "${AAR_FILES:?}" "${OUT:?}" "${CLASSES:?}" "${TEST_CLASSES:?}" "${MANIFEST:?}" "${RES:?}" "${ASSETS:?}" "${PACKAGE:?}"
FRAMEWORK=${FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}
AAR="$OUT/aar"; GEN="$OUT/generated-sources/r"; IDS="$OUT/aapt-ids"; APK="$OUT/resources.ap_"
# nothing to redo when the AARs, the app's res, the manifest and this script are as at the last run
STAMP=$( { ls -l --time-style=+%s "$AAR_FILES"; find "$RES" -type f -exec sha1sum {} + | sort; sha1sum "$MANIFEST" "$0"; } | sha1sum | cut -d' ' -f1)
if [ -f "$OUT/aar-prep.stamp" ] && [ "$(cat "$OUT/aar-prep.stamp")" = "$STAMP" ] && [ -f "$APK" ] && [ -d "$CLASSES/androidx" ]; then
  mkdir -p "$TEST_CLASSES/com/android/tools"
  cp "$OUT/test_config.properties" "$TEST_CLASSES/com/android/tools/"
  echo "aar-prep: up to date"; exit 0
fi
rm -f "$OUT/aar-prep.stamp"
rm -rf "$AAR" "$GEN" "$IDS"; mkdir -p "$AAR" "$GEN" "$IDS/values" "$CLASSES" "$TEST_CLASSES/com/android/tools"

# 1. unpack; AAR classes into the main output folder
shopt -s nullglob
for f in "$AAR_FILES"/*.aar; do
  d="$AAR/$(basename "$f" .aar)"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$CLASSES" -x 'module-info.class' 'META-INF/versions/*' 2>/dev/null
  done
done

# 2. aapt v1 (Android 10) against API 29 cannot read some of what newer AARs carry:
#    - aapt2 short forms: <id name=".."/>, a format on a framework attr (<attr format="float" name="android:alpha"/>),
#      a fraction in <dimen> (30%), <macro> (material >= 1.9; inlined below);
#    - resources for API 30+ (res/*-v30 ... -v3x: @android:color/system_* etc.): dropped, runtime falls back;
#    - framework attrs newer than API 29 in <declare-styleable> (androidx.core >= 1.7: android:lStar): renamed to a
#      local attr android_X, which keeps the R.styleable field name (Foo_android_X) the library's code reads.
find "$AAR" -type d -path '*/res/*' -regextype posix-extended -regex '.*/[^/]*-v([3-9][0-9])(-[^/]*)?' -prune -exec rm -rf {} +
mapfile -t VALUES < <(find "$AAR" -path '*/res/values*' -name '*.xml')
if [ ${#VALUES[@]} -gt 0 ]; then
  sed -i -E \
    -e 's#<id name=("[^"]+")[[:space:]]*/>#<item type="id" name=\1/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen">\2</item>#g' \
    "${VALUES[@]}"
  aapt dump resources "$FRAMEWORK" | grep -oE 'android:attr/[A-Za-z0-9_]+' | sed 's#android:attr/##' | sort -u > "$OUT/aapt-framework-attrs.txt"
  grep -ohE '<attr name="android:[A-Za-z0-9_]+"' "${VALUES[@]}" | sed -E 's#.*android:([^"]+)"#\1#' | sort -u \
    | comm -23 - "$OUT/aapt-framework-attrs.txt" > "$OUT/aapt-newer-attrs.txt" || true
  while read -r a; do
    echo "aar-prep: framework attr android:$a is newer than the framework-res given: renamed to android_$a"
    sed -i -E "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>#g; /<item name=\"android:$a\">/d" "${VALUES[@]}"
  done < "$OUT/aapt-newer-attrs.txt"
  grep -ohE '<macro name="[^"]+">[^<]*</macro>' "${VALUES[@]}" \
    | sed -E 's#[|&\\]#\\&#g; s#<macro name="([^"]+)">([^<]*)</macro>#s|@macro/\1([^A-Za-z0-9_])|\2\\1|g#' > "$OUT/aapt-macros.sed" || true
  if [ -s "$OUT/aapt-macros.sed" ]; then
    find "$AAR" -path '*/res/*' -name '*.xml' -exec sed -i -E -f "$OUT/aapt-macros.sed" -e '/<macro name=/d' {} +
  fi
fi
#    - aapt v1 rejects @id/x before an @+id/x (aapt2 does not): declare every @+id of app and AARs up front.
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  find "$RES" "$AAR" -path '*/res*' -name '*.xml' -exec grep -ohE '"@\+id/[A-Za-z0-9_]+"' {} + 2>/dev/null \
    | sort -u | sed -E 's#"@\+id/([^"]+)"#  <item type="id" name="\1"/>#' || true
  echo '</resources>'; } > "$IDS/values/ids.xml"

# 3. link: app res first (it wins), then the AARs', then the ids; an R class for every AAR package with an R.txt
args=(-S "$RES"); pkgs=()
for d in "$AAR"/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
args+=(-S "$IDS")
[ -d "$ASSETS" ] && args+=(-A "$ASSETS")
pkgs+=(${EXTRA_PACKAGES:-})
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK" "${args[@]}" \
  ${extra:+--extra-packages "$extra"} -J "$GEN" -F "$APK"

# 4. Robolectric (binary resources mode) reads this from the test class path
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_merged_assets=$ASSETS
android_custom_package=$PACKAGE
PROPS
cp "$TEST_CLASSES/com/android/tools/test_config.properties" "$OUT/"
echo "$STAMP" > "$OUT/aar-prep.stamp"
echo "aar-prep: $(ls "$AAR" | wc -l) AARs, R for $PACKAGE and ${#pkgs[@]} library packages, $APK"
