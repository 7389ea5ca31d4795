#!/bin/sh
# Fetches aars.txt into target/classes, links resources with aapt 1, compiles the libraries' R classes.
set -e
cd "$(dirname "$0")" && mkdir -p target && cd target
mkdir -p gen x aar
if [ ! -f aar/.done ]; then
  for a in $(sed 's/:jar$//; t; s/$/:aar/' ../aars.txt); do
    mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy -Dartifact=$a -DoutputDirectory=aar
  done
  touch aar/.done
fi
S= P=
for f in aar/*; do
  case $f in *.jar) unzip -qo "$f" -d classes; continue; esac
  d=x/${f#aar/}
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d classes; done
  [ ! -d "$d/res" ] || S="$S -S $d/res"
  [ ! -s "$d/R.txt" ] || P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# aapt 1 knows neither <id name=".."/> nor API 31's android:lStar
sed -i -e 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|' -e '/"android:lStar"/d' x/*/res/values/values.xml
aapt package -f -m --non-constant-id --auto-add-overlay --extra-packages "${P#:}" -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res $S -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.ap_
rm gen/com/alvofen/qus/R.java
javac -nowarn -d classes $(find gen -name R.java)
