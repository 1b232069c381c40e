#!/bin/bash
# Run from the project dir (exec-maven-plugin does) after dependency:copy-dependencies put the AARs in target/aars.
# 1. target/sources: src/main/java less the files listed in build/pending.txt (symbolic links)
# 2. unpacks each target/aars/X.aar to target/aar/X/ and its classes.jar (+ libs/*.jar) into target/classes
# 3. aapt compiles src/main/res + every AAR's res/ (and packs src/main/assets) into target/generated-sources/aapt/**/R.java
#    (one R per imported package and per AAR package) and the resource apk target/resources.ap_;
#    the four R.java files of src/main/java (their numeric ids kept by res/values/public.xml) are not generated.
# usage: generate.sh [framework-res.apk]; PENDING=/dev/null compiles every file (to see all the errors)
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
GEN=target/generated-sources/aapt
CLASSES=target/classes
SOURCES=target/sources
PENDING=${PENDING:-build/pending.txt}
rm -rf "$GEN" target/aar "$SOURCES"; mkdir -p "$GEN" "$CLASSES" target/aar "$SOURCES"

# 1. the source tree the build compiles
sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' "$PENDING" | sort -u > target/pending.sorted
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##' | sort) \
  | comm -23 - target/pending.sorted | while read -r f; do
    mkdir -p "$SOURCES/$(dirname "$f")"; ln -s "$PWD/src/main/java/$f" "$SOURCES/$f"
  done

# 2. framework attrs newer than API 29 (see build/framework-shim), linked as a second "android" package
aapt package -f -x -M build/framework-shim/AndroidManifest.xml -S build/framework-shim/res \
  -F target/framework-shim.apk

lib_dirs=(); pkgs=()
for aar in target/aars/*.aar; do
  [ -e "$aar" ] || continue
  dir=target/aar/$(basename "$aar" .aar)
  mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$CLASSES"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt2's short form <id name="x"/> -> aapt's <item type="id" name="x"/>; a framework attr in a styleable
    # takes no format in aapt; a dimen in % is a fraction item
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    # aapt2 takes a forward @id/x in a layout; aapt wants @+id/x
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    # aapt2's <macro name="m">?attr/a</macro>: aapt has none, so each @macro/m becomes its value
    macros=$(grep -ho '<macro name="[^"]*">[^<]*</macro>' "$dir"/res/values*/*.xml 2>/dev/null \
      | sed -E 's#<macro name="([^"]*)">([^<]*)</macro>#s|@macro/\1"|\2"|g;s|@macro/\1<|\2<|g#' || true)
    if [ -n "$macros" ]; then
      grep -rl '@macro/\|<macro' "$dir/res" | xargs sed -i -e "$macros" -e '/<macro name=/d'
    fi
    lib_dirs+=("$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
  fi
done
# 3. the R packages the code imports, beside the AARs' own; a type id for each resource type
pkgs+=(flipboard.core com.flipboard.ui.core)
mkdir -p target/public-types/values
python3 build/public-types.py target/public-types/values/public.xml src/main/res "${lib_dirs[@]}"
lib_res=(); for d in "${lib_dirs[@]}" target/public-types; do lib_res+=(-S "$d"); done
set -x
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${lib_res[@]}" \
  -A src/main/assets \
  -I "$FRAMEWORK" -I target/framework-shim.apk \
  -J "$GEN" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F target/resources.ap_ 2>&1 | { grep -v -E '^ResourceType W .*(entry count inconsistent|is beyond type entryCount|is larger than entry count)|^warning: Package not found for resource #0101' || true; }
status=${PIPESTATUS[0]}
set +x
rm -f "$GEN"/flipboard/{app,gui,ads,twitter}/R.java
exit "$status"
