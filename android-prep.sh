#!/usr/bin/env bash
# Turns the AARs that Maven resolved into things a plain JVM build can use:
#  - classes.jar (+ libs/*.jar) of every AAR unpacked into target/classes (main) or target/test-classes (test-only)
#  - R.java for the app and for every AAR package, from ONE aapt (v1) run, compiled with javac into target/classes
#  - target/resources.ap_ (compiled resources + manifest) and test_config.properties for Robolectric
# Inputs: target/aars-main.txt and target/aars-all.txt, written by maven-dependency-plugin:build-classpath.
set -euo pipefail
cd "$(dirname "$0")"
PKG=com.ralmelin.tictactoe
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
T=$PWD/target; X=$T/aar; GEN=$T/generated-sources/r
command -v aapt >/dev/null && [ -f "$FRAMEWORK_RES" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

main=" $(tr ':' ' ' < "$T/aars-main.txt") "
res_args=(); pkgs=()
for aar in $(tr ':' ' ' < "$T/aars-all.txt"); do
  d=$X/$(basename "$aar" .aar); mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  case "$main" in *" $aar "*) dest=$T/classes ;; *) dest=$T/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
  rm -rf "$dest/module-info.class" "$dest/META-INF/versions"
  if [ -d "$d/res" ]; then
    # aapt v1 does not know the <id name=".."/> shorthand, nor android:lStar (API 31; core's ColorStateListItem)
    sed -i -e 's/<id name=/<item type="id" name=/' -e '/"android:lStar"/d' "$d"/res/values*/*.xml 2>/dev/null || true
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# aapt v1 knows API 29 (framework-res.apk); --max-res-version 29 skips values-v30+ folders that use newer attrs.
aapt package -f -m --auto-add-overlay --max-res-version 29 \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK_RES" --extra-packages "$extra" \
  -J "$GEN" -F "$T/resources.ap_"

find "$GEN" -name R.java > "$T/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/r-sources.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS
echo "android-prep: $(wc -l < "$T/r-sources.txt") R classes, $(echo "${res_args[@]}" | grep -o -- '-S' | wc -l) res dirs"
