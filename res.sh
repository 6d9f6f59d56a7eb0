#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar, links all resources with
# Debian's aapt into target/res.apk and compiles the libraries' R classes into target/classes.
set -euo pipefail
cd target
rm -rf gen && mkdir -p classes gen
res=() packages=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    [ -d "$dir/res" ] || continue
    # aapt v1 knows neither <id name=…/> nor the API-31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    res+=(-S "$dir/res")
done
aapt package -f -m -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk -F res.apk -J gen \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm gen/com/galtelor/live/R.java
javac -nowarn -d classes $(find gen -name R.java)
