#!/usr/bin/env bash
# The Android part of the Maven build; the pom runs it in generate-sources.
# Usage: android-build.sh BASEDIR APP_PACKAGE STABLE_IDS(true|false) MIN_SDK TARGET_SDK R_CHECK(fail|warn|off)
#
# Inputs made by maven-dependency-plugin before this runs:
#   target/android/aars-main.txt  AAR files of compile+runtime scope (':'-separated)
#   target/android/aars-test.txt  AAR files of all scopes (':'-separated)
#   target/android/framework/resources.arsc  from android-all 14 (aapt2 -I)
# Outputs:
#   target/android/src/            sources the compilers see: the files of src/main/java
#                                  selected by sources.txt (symlinks) + library R.java files
#   target/classes/                classes.jar (+ libs/*.jar) of every main AAR, unpacked
#   target/test-classes/           the same for test-only AARs, and
#                                  com/android/tools/test_config.properties for Robolectric
#   target/android/resources.apk   linked resources (binary), read by Robolectric
#   target/android/R.txt           every resource symbol with its final id
set -euo pipefail

BASE=$(cd "$1" && pwd)
PKG=$2
STABLE_IDS=${3:-true}
MIN_SDK=${4:-21}
TARGET_SDK=${5:-34}
R_CHECK=${6:-fail}

T=$BASE/target
A=$T/android
MAIN=$BASE/src/main
CLASSES=$T/classes
TEST_CLASSES=$T/test-classes

command -v aapt2 >/dev/null || { echo "android-build.sh: aapt2 not found; run ./setup.sh first" >&2; exit 1; }
mkdir -p "$A/aar" "$A/flat" "$A/stamps" "$CLASSES" "$TEST_CLASSES"

# ---------------------------------------------------------------- 1. sources
# sources.txt: globs relative to src/main/java, one a line; '!glob' drops files
# matched by earlier lines; '#' starts a comment.
rm -rf "$A/src"
mkdir -p "$A/src"
(
  cd "$MAIN/java"
  shopt -s globstar nullglob
  declare -A keep=()
  while IFS= read -r line || [ -n "$line" ]; do
    line=${line%%#*}
    line=${line//[[:space:]]/}
    [ -z "$line" ] && continue
    if [[ $line == !* ]]; then
      for f in ${line#!}; do unset "keep[$f]"; done
    else
      for f in $line; do [ -f "$f" ] && keep[$f]=1; done
    fi
  done < "$BASE/sources.txt"
  for f in "${!keep[@]}"; do
    mkdir -p "$A/src/$(dirname "$f")"
    ln -s "$MAIN/java/$f" "$A/src/$f"
  done
  echo "android-build.sh: ${#keep[@]} source files selected by sources.txt"
)
# Stand-ins for libraries that are not served (stubs/main/java) compile with the app.
if [ -d "$BASE/stubs/main/java" ]; then
  (cd "$BASE/stubs/main/java" && find . -type f \( -name '*.java' -o -name '*.kt' \) | while read -r f; do
    mkdir -p "$A/src/$(dirname "$f")"; ln -s "$BASE/stubs/main/java/$f" "$A/src/$f"; done)
fi

# ---------------------------------------------------------------- 2. AARs
split() { tr ':' '\n' < "$1" | sed '/^$/d'; }
mapfile -t MAIN_AARS < <(split "$A/aars-main.txt")
mapfile -t ALL_AARS < <(split "$A/aars-test.txt")

aar_dir() { # unzip an AAR once; prints its folder
  local aar=$1 d
  d=$A/aar/$(basename "$aar" .aar)
  if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
    rm -rf "$d"
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    touch "$d/.done"
  fi
  echo "$d"
}

unpack_classes() { # AAR classes (classes.jar, libs/*.jar) into a class folder
  local d=$1 dest=$2 stamp jar
  stamp=$dest/META-INF/aar-unpacked/$(basename "$d")
  [ -f "$stamp" ] && [ "$stamp" -nt "$d/.done" ] && return 0
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  mkdir -p "$(dirname "$stamp")"
  touch "$stamp"
}

# When the AAR lists change (other versions), classes of the old ones would stay in
# target/classes: start those folders afresh.
if ! cmp -s "$A/aars-main.txt" "$A/stamps/aars-main.txt" || ! cmp -s "$A/aars-test.txt" "$A/stamps/aars-test.txt"; then
  rm -rf "$CLASSES" "$TEST_CLASSES" "$A/flat"
  mkdir -p "$CLASSES" "$TEST_CLASSES" "$A/flat"
  cp "$A/aars-main.txt" "$A/aars-test.txt" "$A/stamps/"
fi

declare -A IS_MAIN=()
MAIN_DIRS=()
for aar in "${MAIN_AARS[@]}"; do
  d=$(aar_dir "$aar")
  IS_MAIN[$aar]=1
  MAIN_DIRS+=("$d")
  unpack_classes "$d" "$CLASSES"
done
for aar in "${ALL_AARS[@]}"; do
  [ -n "${IS_MAIN[$aar]:-}" ] && continue
  unpack_classes "$(aar_dir "$aar")" "$TEST_CLASSES"
done

# ---------------------------------------------------------------- 3. compile resources
# Debian's aapt2 (Android 10) predates <macro> resources (material >= 1.6 has them):
# expand every @macro/NAME to its value and drop the <macro> elements.
expand_macros() {
  local res=$1 sedf=$1.macros.sed
  grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$res" \
    | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s|@macro/\1\\b|\2|g#' > "$sedf" || true
  [ -s "$sedf" ] || return 0
  grep -rlE '@macro/|<macro ' "$res" | xargs sed -i -E -f "$sedf" -e '/<macro /d'
  if grep -rqE '@macro/|<macro ' "$res"; then
    echo "android-build.sh: macros left in $res" >&2; exit 1
  fi
}

FLATS=()
LIB_DIRS=()
# Overlay order: the last -R wins, so dependencies go first and the app last;
# Maven lists a dependency after the library that brings it, hence the reversal.
for ((i=${#MAIN_DIRS[@]}-1; i>=0; i--)); do
  d=${MAIN_DIRS[$i]}
  [ -d "$d/res" ] || continue
  LIB_DIRS+=("$d")
  flat=$A/flat/$(basename "$d").zip
  if [ ! -f "$flat" ] || [ "$d/.done" -nt "$flat" ]; then
    expand_macros "$d/res"
    aapt2 compile --dir "$d/res" -o "$flat"
  fi
  FLATS+=(-R "$flat")
done
rm -f "$A/flat/app.zip"
aapt2 compile --dir "$MAIN/res" -o "$A/flat/app.zip"
FLATS+=(-R "$A/flat/app.zip")

# Framework resources: resources.arsc of android-all 14 (API 34, so android:lStar
# and friends exist); aapt2 2.19 cannot read the one in android-all 15.
FW=$A/framework.apk
if [ ! -f "$FW" ] || [ "$A/framework/resources.arsc" -nt "$FW" ]; then
  rm -f "$FW"
  (cd "$A/framework" && zip -q -0 "$FW" resources.arsc)
fi

# ---------------------------------------------------------------- 4. stable ids from R.java
R_JAVA=$MAIN/java/${PKG//.//}/R.java
STABLE_ARGS=()
if [ "$STABLE_IDS" = true ] && [ -f "$R_JAVA" ]; then
  # R field names have '_' where resource names have '.': take real names from res/values*.
  grep -rhoE 'name="[^":]+\.[^":]*"' "$MAIN/res"/values* 2>/dev/null \
    | sed -E 's/name="(.*)"/\1/' | sort -u > "$A/dotted-names.txt" || true
  awk -v pkg="$PKG" '
    FNR == NR { m = $0; gsub(/\./, "_", m); real[m] = $0; next }
    /static final class [a-z]+/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1); next }
    type != "styleable" && /public static int [A-Za-z0-9_]+ = [0-9]+;/ {
      name = $4; v = $6; sub(/;/, "", v)
      if (name in real) name = real[name]
      printf "%s:%s/%s = 0x%08x\n", pkg, type, name, v
    }' "$A/dotted-names.txt" "$R_JAVA" > "$A/stable-ids.txt"
  STABLE_ARGS=(--stable-ids "$A/stable-ids.txt")
fi

# ---------------------------------------------------------------- 5. link
ASSETS=()
[ -d "$MAIN/assets" ] && ASSETS=(-A "$MAIN/assets")
rm -rf "$A/r"
mkdir -p "$A/r"
aapt2 link -o "$A/resources.apk" -I "$FW" --manifest "$MAIN/AndroidManifest.xml" \
  --auto-add-overlay "${FLATS[@]}" "${ASSETS[@]}" "${STABLE_ARGS[@]}" \
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
  --custom-package "$PKG" --java "$A/r" --non-final-ids \
  --output-text-symbols "$A/R.txt" --emit-ids "$A/ids.txt" 2> "$A/link.log" \
  || { cat "$A/link.log" >&2; exit 1; }
# aapt2 2.19 warns once about a chunk type of API 34's table that it skips: harmless.
grep -v "Unknown chunk type '200'" "$A/link.log" >&2 || true

# ---------------------------------------------------------------- 6. library R classes
# Like the Android Gradle plugin: each library gets an R class in its own package
# with the symbols of its R.txt and the final ids of the app.
gen_r() { # $1 package, $2.. R.txt files of the libraries of that package
  local pkg=$1; shift
  mkdir -p "$A/src/${pkg//.//}"
  awk -v pkg="$pkg" '
    FNR == NR { full[$2 " " $3] = $0; next }
    { k = $2 " " $3; if ((k in full) && !(k in seen)) { seen[k] = 1; n[$2]++; f[$2, n[$2]] = full[k]; if (!($2 in ty)) { ty[$2] = 1; types[++nt] = $2 } } }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (t = 1; t <= nt; t++) {
        ty2 = types[t]; print "  public static final class " ty2 " {"
        for (i = 1; i <= n[ty2]; i++) {
          split(f[ty2, i], w, " ")
          if (w[1] == "int[]") { s = f[ty2, i]; sub(/^[^{]*\{/, "", s); sub(/\}.*$/, "", s)
            print "    public static int[] " w[3] " = {" s "};" }
          else print "    public static int " w[3] " = " w[4] ";"
        }
        print "  }"
      }
      print "}"
    }' "$A/R.txt" "$@" > "$A/src/${pkg//.//}/R.java"
}
declare -A PKG_RTXT=()
for d in "${LIB_DIRS[@]}" "${MAIN_DIRS[@]}"; do
  [ -s "$d/R.txt" ] || continue
  p=$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | sed -E 's/package="(.*)"/\1/')
  [ "$p" = "$PKG" ] && continue
  case " ${PKG_RTXT[$p]:-} " in *" $d/R.txt "*) ;; *) PKG_RTXT[$p]="${PKG_RTXT[$p]:-} $d/R.txt" ;; esac
done
for p in "${!PKG_RTXT[@]}"; do
  # shellcheck disable=SC2086
  gen_r "$p" ${PKG_RTXT[$p]}
done
echo "android-build.sh: R classes for ${#PKG_RTXT[@]} library packages"

# ---------------------------------------------------------------- 7. check the committed R.java
if [ -f "$R_JAVA" ] && [ "$R_CHECK" != off ]; then
  awk '
    function hex(s,   i, c, v) { v = 0; s = tolower(s); sub(/^0x/, "", s)
      for (i = 1; i <= length(s); i++) { c = index("0123456789abcdef", substr(s, i, 1)) - 1; v = v * 16 + c }
      return v }
    FNR == NR { if ($1 == "int") val[$2 "." $3] = ($2 == "styleable") ? $4 : hex($4)
                else { s = $0; sub(/^[^{]*\{/, "", s); sub(/\}.*$/, "", s); gsub(/[ \t]/, "", s)
                       n = split(s, parts, ","); out = ""
                       for (i = 1; i <= n; i++) if (parts[i] != "") out = out (out == "" ? "" : ",") hex(parts[i])
                       arr[$3] = out }
                next }
    /static final class [a-z]+/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1); next }
    /public static int [A-Za-z0-9_]+ = [0-9]+;/ {
      v = $6; sub(/;/, "", v); mine[type "." $4] = v
      k = type "." $4
      if (!(k in val)) { print "R.java: " k " has no resource"; bad++ }
      else if (val[k] != v) { printf "R.java: %s = %s but the resources give %s\n", k, v, val[k]; bad++ }
      next }
    /public static int\[\] [A-Za-z0-9_]+ = \{/ {
      name = $4; s = $0; sub(/^[^{]*\{/, "", s); sub(/\}.*$/, "", s); gsub(/[ \t]/, "", s)
      n = split(s, parts, ","); out = ""
      for (i = 1; i <= n; i++) { p = parts[i]; if (p == "") continue
        if (p ~ /^R\./) { split(p, q, "."); p = mine[q[2] "." q[3]] }
        out = out (out == "" ? "" : ",") p }
      if (arr[name] != out) { print "R.java: styleable " name " = {" out "} but the resources give {" arr[name] "}"; bad++ }
    }
    END { if (bad) { print bad " mismatches between R.java and the resources"; exit 1 } }
  ' "$A/R.txt" "$R_JAVA" >&2 && echo "android-build.sh: committed R.java matches the linked resources" || {
    [ "$R_CHECK" = warn ] || { echo "android-build.sh: fix R.java or res/ (see above)" >&2; exit 1; }
  }
fi

# ---------------------------------------------------------------- 8. Robolectric
mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$A/resources.apk
android_merged_manifest=$MAIN/AndroidManifest.xml
android_custom_package=$PKG
EOF
