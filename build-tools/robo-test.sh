#!/bin/sh
# Developer aid: builds the app like javac-check.sh into $CHECK_DIR, compiles src/test/java against it and runs
# the given test classes under Robolectric without Maven. Usage: CHECK_DIR=target/check-x sh build-tools/robo-test.sh com.priberel.teacher.LoginTest
set -u
cd "$(dirname "$0")/.."
d=${CHECK_DIR:-target/check}
sh build-tools/javac-check.sh | tee /dev/stderr | grep -q ' 0 errors' || exit 1
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -F $d/resources.ap_ -S src/main/res -S target/aar/com.android.support.recyclerview-v7/res -S target/aar/se.emilsjolander.stickylistheaders/res \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) > $d/aapt-apk.txt 2>&1 || { cat $d/aapt-apk.txt; exit 1; }
mkdir -p $d/test-classes/com/android/tools
cp src/test/resources/robolectric.properties $d/test-classes/
printf 'android_merged_manifest=%s\nandroid_merged_resources=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.priberel.teacher\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/res" "$PWD/src/main/assets" "$PWD/$d/resources.ap_" > $d/test-classes/com/android/tools/test_config.properties
cp="$d/classes:target/classes:$(cat target/cp.txt)"
# only the runner and the named classes, so that a test class being written elsewhere doesn't stop the run
javac -nowarn -encoding UTF-8 --release 8 -d $d/test-classes -cp "$cp${TEST_CP:+:$TEST_CP}" src/test/java/com/priberel/teacher/AppRunner.java src/test/java/com/priberel/teacher/package-info.java \
  $(for c in "$@"; do echo src/test/java/$(echo $c | tr . /).java; done) || exit 1
# each run gets a network namespace of its own (root), so that runs side by side each have the fixed ports
exec unshare -n sh -c 'ip link set lo up && exec "$@"' sh java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Djdk.net.hosts.file=stubs/hosts -cp "$d/test-classes:$cp${TEST_CP:+:$TEST_CP}" org.junit.runner.JUnitCore "$@"
