#!/usr/bin/env bash
# Usage: android-res.sh [module dir]. Run by Maven (exec-maven-plugin, generate-sources phase)
# after dependency:copy-dependencies has copied the AARs to target/aar.
#  1. unpack each AAR; its classes.jar and libs/*.jar are unzipped into target/classes,
#     so javac (compile) and surefire (test) see them without any class-path trick;
#  2. patch the AARs' res/ where Debian's aapt v1 + API-29 framework-res can't read it;
#  3. one aapt run: target/resources.ap_ (for Robolectric) + R.java for the app and
#     every library package (--extra-packages) in target/generated-sources/r.
set -euo pipefail
cd "${1:-.}"
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null && [ -f "$FRAMEWORK_RES" ] ||
  { echo "android-res.sh: needs aapt + framework-res.apk: apt-get install -y aapt android-framework-res" >&2; exit 1; }

T=target X=target/aar-x GEN=target/generated-sources/r
rm -rf "$X" "$GEN" "$T/resources.ap_"
mkdir -p "$X" "$GEN" "$T/classes"

res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  d=$X/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes"; fi
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    rm -rf "$d"/res/*-v[3-9][0-9]   # API 30+ qualified dirs: need a newer framework-res
    res+=(-S "$d/res")
  fi
done

# aapt v1 cannot read what aapt2 writes into modern AARs:
#  <macro> (Material >= 1.9): inline the values;  <id name=x/>: -> <item type="id">;
#  format= on android: attrs (constraintlayout);  "30%" in <dimen> (Material);
#  forward @id/ refs in layouts -> @+id/;  android:lStar (API 31, core >= 1.7): dropped, and
#  R.styleable.ColorStateListItem_android_lStar re-added below as an alias of ..._lStar.
if [ ${#res[@]} -gt 0 ]; then
  perl -0777 -ne 'while (/<macro name="([^"]+)">([^<]*)<\/macro>/g) { print "$1\t$2\n" }' \
    "$X"/*/res/values*/*.xml > "$X/macros.tsv"
  find "$X"/*/res -name '*.xml' -print0 | xargs -0 perl -0777 -pi -e '
    BEGIN { local $/ = "\n"; open my $f, "<", "'"$X"'/macros.tsv"; while (<$f>) { chomp; my ($k, $v) = split /\t/; $m{$k} = $v } }
    s/<macro name="[^"]*">[^<]*<\/macro>\s*//g;
    1 while s/\@macro\/([\w.]+)/$m{$1}/g;
    s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="$1"/g;
    s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item name="$1" type="dimen">$2<\/item>/g;
    s/<attr name="android:lStar"\s*\/>//g;
    s/="\@id\//="\@+id\//g;'
fi

rm -rf "$T/classes/module-info.class" "$T/classes/META-INF/versions"  # keep surefire off the module path

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
extra=$(printf '%s\n' "${pkgs[@]}" com.belsatro.sdk | grep -vx "$app_pkg" | sort -u | paste -sd: -)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
"$AAPT" package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK_RES" --extra-packages "$extra" -J "$GEN" -F "$T/resources.ap_"

# aapt wrote the same full R.java (~2 MB) for every package. Keep the app's, with its nested
# classes made non-final, and turn every library R into empty subclasses of it: the libraries'
# getstatic androidx/x/R$id.foo resolves through the superclass. Compiles ~10x faster.
app_r=$GEN/${app_pkg//.//}/R.java
perl -pi -e 's/^(    public static) final (class \w+ \{)/$1 $2/;
  s/^(\s*public static int ColorStateListItem_)lStar(\s*=\s*\d+;)/$&\n$1android_lStar$2/' "$app_r"
types=$(sed -n 's/^    public static class \(\w*\) {/\1/p' "$app_r")
for p in ${extra//:/ }; do
  { echo "package $p;"; echo "public final class R {"
    for t in $types; do echo "  public static final class $t extends $app_pkg.R.$t {}"; done
    echo "}"; } > "$GEN/${p//.//}/R.java"
done
