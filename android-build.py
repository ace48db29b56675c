#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

Maven puts no AAR on a class path, so this unpacks every AAR that maven-dependency-plugin copied to
target/aars: its classes.jar and libs/*.jar go into target/classes (androidx.test AARs, which only
Robolectric uses, into target/test-classes). Then Debian's aapt builds R for the app and for every
library with resources, and target/resources.ap_, which Robolectric reads (test_config.properties).

Usage: python3 android-build.py /usr/share/android-framework-res/framework-res.apk
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

TARGET = "target"
UNPACKED = os.path.join(TARGET, "aar-unpacked")
# cardview's R.java is committed in src/main/java with its own ids, so aapt does not write it.
COMMITTED_R = {"androidx.cardview"}
JQUERY = "target/webjars/META-INF/resources/webjars/jquery/3.1.0/jquery.min.js"


def unpack(aar):
    name = os.path.basename(aar)[:-len(".aar")]
    out = os.path.join(UNPACKED, name)
    classes = os.path.join(TARGET, "test-classes" if name.startswith("androidx.test.") else "classes")
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
            for entry in z.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    with zipfile.ZipFile(io.BytesIO(z.read(entry))) as jar:
                        jar.extractall(classes)
        # aapt v1 does not know aapt2's <id name="x"/> in values files.
        for values in glob.glob(os.path.join(out, "res", "values*", "*.xml")):
            with open(values, encoding="utf-8") as f:
                text = f.read()
            fixed = re.sub(r"<id name=", '<item type="id" name=', text)
            if fixed != text:
                with open(values, "w", encoding="utf-8") as f:
                    f.write(fixed)
    return out


def package_of(unpacked):
    with open(os.path.join(unpacked, "AndroidManifest.xml"), encoding="utf-8") as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def main(android_jar):
    os.makedirs(os.path.join(TARGET, "classes"), exist_ok=True)
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
        out = unpack(aar)
        res = os.path.join(out, "res")
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
        r_txt = os.path.join(out, "R.txt")
        if os.path.isfile(r_txt) and os.path.getsize(r_txt) > 0 and package_of(out) not in COMMITTED_R:
            packages.append(package_of(out))

    assets = os.path.join(TARGET, "assets")
    os.makedirs(assets, exist_ok=True)
    shutil.copyfile(JQUERY, os.path.join(assets, "310#jquery.min.js"))

    gen = os.path.join(TARGET, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["-A", assets, "-I", android_jar, "-J", gen, "-F", os.path.join(TARGET, "resources.ap_"),
            "--extra-packages", ":".join(sorted(set(packages)))]
    subprocess.run(cmd, check=True)


if __name__ == "__main__":
    main(sys.argv[1])
