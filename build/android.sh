#!/bin/bash
# Does the Android build steps Maven has no plugin for (see ../shared/BUILD-NOTES.md): unpacks the
# AARs' classes, compiles the resources with Debian's aapt into R and target/res.apk, and builds
# the native stand-ins of stubs/native with gcc. Arguments: framework-res.apk, java.home.
set -e
FRAMEWORK=$1
JHOME=$2
T=target
X=$T/aar-x
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/native $T/ids/values
if [ ! -f $X/.done ]; then
  rm -rf $X
  for a in $T/aar-test/*.aar; do
    n=$(basename $a .aar)
    d=$X/$n
    mkdir -p $d
    unzip -qo $a -d $d
    out=$T/classes
    [ -f $T/aar/$n.aar ] || out=$T/test-classes
    for j in $d/classes.jar $d/libs/*.jar; do
      [ -f $j ] && unzip -qo $j -d $out -x 'META-INF/*'
    done
    [ -f $T/aar/$n.aar ] || continue
    if [ -d $d/res ]; then
      # aapt v1 knows no <id name=""/> and no format on an android: attr inside a styleable
      find $d/res -path '*values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
      echo "-S $d/res" >> $X/res.args
    fi
    if [ -s $d/R.txt ]; then
      sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1 >> $X/packages
      awk '$2 == "id" {print $3}' $d/R.txt >> $X/ids
    fi
  done
  { echo '<resources>'; sort -u $X/ids | sed 's#.*#<item type="id" name="&"/>#'; echo '</resources>'; } > $T/ids/values/ids.xml
  touch $X/.done
fi
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK" -S src/main/res $(cat $X/res.args) -S $T/ids -A src/main/assets -0 wav \
  -J $T/generated-sources/r --extra-packages "$(sort -u $X/packages | paste -sd:)" -F $T/res.apk
for c in stubs/native/*.c; do
  gcc -shared -fPIC -O2 -I"$JHOME/include" -I"$JHOME/include/linux" \
    -o $T/native/lib$(basename $c .c).so $c -lm
done
