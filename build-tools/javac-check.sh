#!/bin/sh
# Developer aid: regenerates R with aapt and compiles the program's core (build-tools/core-files.txt),
# every stand-in in stubs/ and R with javac, writing all errors to target/javac-errors.txt.
# Run `mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt` and `mvn -B -q initialize` once first.
set -u
cd "$(dirname "$0")/.."
out=target/check-classes; mkdir -p $out target/check-r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -J target/check-r -S src/main/res -S target/aar/com.android.support.recyclerview-v7/res -S target/aar/se.emilsjolander.stickylistheaders/res \
  --extra-packages com.photoselector:ru.pelberia.exfilepicker > target/aapt-errors.txt 2>&1 || { echo "aapt failed: see target/aapt-errors.txt"; }
{ sed 's|^|src/main/java/|' build-tools/core-files.txt; find stubs -name '*.java' ${EXTRA_FIND:-}; find target/check-r -name '*.java'; } > target/check-sources.txt
javac -nowarn -encoding UTF-8 --release 8 -Xmaxerrs 100000 -d $out -cp "$(cat target/cp.txt):target/classes" @target/check-sources.txt > target/javac-errors.txt 2>&1
echo "javac exit $?; $(grep -c ': error:' target/javac-errors.txt) errors in target/javac-errors.txt"
