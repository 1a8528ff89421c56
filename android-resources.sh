#!/usr/bin/env bash
# Does the Android build steps that Maven has no plugin for here: unpacks the AARs' classes into
# target/classes, packages the resources with Debian's aapt into target/app.apk, compiles the R
# classes, and tells Robolectric where the apk is. Run by exec-maven-plugin in generate-sources.
set -euo pipefail
cd "$(dirname "$0")"
out=target
classes=$out/classes
gen=$out/generated-sources/r
mkdir -p $classes/com/android/tools $gen
res=(-S src/main/res)
packages=()
for aar in $out/aars/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $classes; fi
    done
    if [ -d "$dir/res" ]; then
        # This aapt rejects the short form <id name=".."/>
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
        packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $gen -F $out/app.apk
javac -nowarn -d $classes $(find $gen -name R.java)
echo "android_resource_apk=$PWD/$out/app.apk" > $classes/com/android/tools/test_config.properties
