#!/usr/bin/env bash
# Puts the classes of the AAR dependencies on the class path (main AARs into target/classes,
# test-only ones into target/test-classes) and builds R and the resource package with aapt.
set -euo pipefail
fw=$1
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aars $t/generated-sources/r
mkdir -p $t/aars $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
extract() { # aar, classes dir
    local d=$t/aars/$(basename "$1" .aar)
    mkdir -p "$d" && unzip -qo "$1" -d "$d"
    [ -f "$d/classes.jar" ] && (cd "$2" && unzip -qo "$OLDPWD/$d/classes.jar" -x 'META-INF/*')
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$2" && unzip -qo "$OLDPWD/$j" -x 'META-INF/*'); done
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
    return 0
}
main=$(cat $t/aars-main.txt)
for a in ${main//:/ }; do extract "$a" $t/classes; done
all=$(cat $t/aars-test.txt)
for a in ${all//:/ }; do
    case ":$main:" in *":$a:"*) ;; *) extract "$a" $t/test-classes;; esac
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$fw" \
    -S src/main/res "${res[@]}" -J $t/generated-sources/r --extra-packages "$extra" \
    -F $t/resources.ap_
