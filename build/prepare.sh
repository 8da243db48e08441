#!/usr/bin/env bash
# Puts the AARs' classes into target/classes, and makes R and the resources apk with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"

# Library classes: each AAR's classes.jar, unpacked once into target/classes.
if [ ! -f "$T/classes/.aar-classes" ]; then
    for a in "$T"/aars/*.aar; do
        mkdir -p "${a%.aar}" && (cd "${a%.aar}" && jar xf "$OLDPWD/$a")
    done
    # aapt 1 rejects <id name="x"/> in values files (lifecycle, savedstate): write them as <item type="id"/>.
    find "$T/aars" -path '*/res/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' {} +
    mkdir -p "$T/classes"
    for j in "$T"/aars/*/classes.jar "$T"/aars/*/libs/*.jar; do
        [ -f "$j" ] && (cd "$T/classes" && jar xf "$OLDPWD/$j")
    done
    rm -rf "$T/classes/META-INF"
    touch "$T/classes/.aar-classes"
fi

res=() pkgs=()
for d in "$T"/aars/*/; do
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
    case "$d" in *com.android.support.*) continue ;; esac   # the old support library's res clash with AndroidX
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
    fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.smartpanics.android.MakroAPP2 | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$extra"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
    > "$T/test-classes/com/android/tools/test_config.properties"
