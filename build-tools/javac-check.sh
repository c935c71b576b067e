#!/bin/sh
# Developer aid: regenerates R with aapt and compiles all of src/main/java,
# every stand-in in stubs/ and R with javac, writing all errors to $CHECK_DIR/javac-errors.txt.
# Run `mvn -B -q package -DskipTests` and `mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt` once first.
# EXTRA_FILES names a file listing further sources (paths relative to the project) to compile with them.
set -u
cd "$(dirname "$0")/.."
d=${CHECK_DIR:-target/check}; mkdir -p $d/classes $d/r $d/r.new
echo none > $d/outside.txt  # the whole tree is compiled
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -J $d/r.new -S src/main/res -S target/aar/com.android.support.recyclerview-v7/res -S target/aar/se.emilsjolander.stickylistheaders/res \
  --extra-packages com.photoselector:ru.pelberia.exfilepicker > $d/aapt-errors.txt 2>&1 \
  && { rm -rf $d/r; mv $d/r.new $d/r; } || { rm -rf $d/r.new; echo "aapt failed (old R kept): see $d/aapt-errors.txt"; }
{ find src/main/java -name '*.java' | grep -v -x -F -f $d/outside.txt; find stubs -name '*.java'; find $d/r -name '*.java'; [ -n "${EXTRA_FILES:-}" ] && cat "$EXTRA_FILES"; } > $d/sources.txt
javac -nowarn -encoding UTF-8 --release 8 -Xmaxerrs 100000 -d $d/classes -cp "$(cat target/cp.txt):target/classes" @$d/sources.txt > $d/javac-errors.txt 2>&1
echo "javac exit $?; $(grep -c ': error:' $d/javac-errors.txt) errors in $d/javac-errors.txt"
