#!/usr/bin/env bash
# Android's part of the Maven build (run by exec-maven-plugin in generate-sources, after
# dependency:copy-dependencies put the AARs in target/aars): unpacks the AARs' classes onto the
# class path, merges the assets, fills JPUSH_APPKEY into the manifest and links all resources with
# Debian's aapt into target/resources.ap_, generating the libraries' R classes. The app's own R is
# the committed one; the generated one only checks that its ids did not drift.
set -euo pipefail
export LC_ALL=C
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S node_modules/jpush-phonegap-plugin/src/android/res -S "$cap/res")
pkgs=com.getcapacitor.android
rm -rf "$t/aar" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes" "$t/assets" "$t/generated-sources/r"

unpack() { # aar, folder for its classes
    local d="$t/aar/$(basename "$1" .aar)"
    mkdir -p "$d"
    unzip -qo "$1" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ -d "$d/res" ]; then
        # aapt1 takes no <id name=".."/> in values files.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
    fi
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$t/assets/"
    if [ -s "$d/R.txt" ]; then
        pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
    fi
    return 0
}
for aar in "$t"/aars/main/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/aars/test/*.aar; do
    [ -f "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

cp -r "$cap/assets/." src/main/assets/. "$t/assets/"
sed "s/\${JPUSH_APPKEY}/${JPUSH_APPKEY:-}/" src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay -M "$t/AndroidManifest.xml" "${res[@]}" -A "$t/assets" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"

generated="$t/generated-sources/r/com/obritro/moviegame/R.java"
ids() { # prints type/name=value for each int field of an R.java
    local type="" line
    while read -r line; do
        [[ $line =~ class\ ([a-z]+)\ *\{ ]] && type=${BASH_REMATCH[1]}
        if [[ $line =~ int\ ([A-Za-z0-9_]+)\ ?=\ ?(0x[0-9a-f]+|[0-9]+)\; ]]; then
            echo "$type/${BASH_REMATCH[1]}=$((BASH_REMATCH[2]))"
        fi
    done < "$1"
}
ids "$generated" | sort -t= -k1,1 > "$t/R.generated"
drift=$(ids src/main/java/com/obritro/moviegame/R.java | sort -t= -k1,1 | join -t= "$t/R.generated" - | awk -F= '$2 != $3')
rm "$generated"
if [ -n "$drift" ]; then
    echo "resource ids differ from the committed R.java (name=linked=committed): $drift" >&2
    exit 1
fi
