#!/usr/bin/env bash
# Stages the sources for javac/kotlinc and makes R and the resources apk with aapt.
# $1 = staged: leave out the files listed in build/not-yet-building.txt; all: compile the whole tree.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/staged-src" "$T/staged-test"
mkdir -p "$T/staged-src" "$T/staged-test" "$T/test-classes/com/android/tools"
for d in src/main/java stubs/android/java; do
    [ -d "$d" ] && cp -r "$d/." "$T/staged-src/"
done
[ -d src/test/java ] && cp -r src/test/java/. "$T/staged-test/"
cp stubs/server/*.java "$T/staged-test/"   # the tests start the stand-in server in-process
if [ "${1:-staged}" != all ]; then
    sed '/^#/d;/^$/d' build/not-yet-building.txt | while read -r f; do
        rm -f "$T/staged-src/${f#*/java/}" 2>/dev/null || true
        case "$f" in src/test/java/*) rm -f "$T/staged-test/${f#src/test/java/}" ;; esac
    done
fi

# Library classes: each AAR's classes.jar, unpacked once into target/classes.
if [ ! -f "$T/classes/.aar-classes" ]; then
    for a in "$T"/aars/*.aar; do
        mkdir -p "${a%.aar}" && (cd "${a%.aar}" && jar xf "$OLDPWD/$a")
    done
    mkdir -p "$T/classes"
    for j in "$T"/aars/*/classes.jar "$T"/aars/*/libs/*.jar; do
        [ -f "$j" ] && (cd "$T/classes" && jar xf "$OLDPWD/$j")
    done
    rm -rf "$T/classes/META-INF"
    touch "$T/classes/.aar-classes"
fi

# aapt 1 rejects <id name="x"/> in values files (lifecycle, savedstate): write them as <item type="id"/>.
res=() pkgs=()
for d in "$T"/aars/*/; do
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
    case "$d" in *com.android.support.*) continue ;; esac   # the old support library's res clash with AndroidX
    if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
    fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.smartpanics.android.MakroAPP2 | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/staged-src" -F "$T/resources.ap_" \
    --extra-packages "$extra"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
    > "$T/test-classes/com/android/tools/test_config.properties"
