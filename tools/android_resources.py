#!/usr/bin/env python3
"""Build step (process-sources): unpacks the library AARs that maven-dependency-plugin copied to target/aars,
puts their classes on the class path (target/classes; test-only AARs in target/test-classes), patches the
library res that Debian's aapt 10 can't link, and links src/main/res with every library's res into R.java
(target/generated-sources/r, one R per package that has resources) and target/resources.ap_ for Robolectric.

Usage: python3 tools/android_resources.py FRAMEWORK_RES_APK
"""
import os, re, subprocess, sys, zipfile

TEST_ONLY = ("monitor-", "tracing-", "espresso-")  # androidx.test AARs that Robolectric brings
AARS, OUT = "target/aars", "target/aars/unpacked"
CLASSES, TEST_CLASSES = "target/classes", "target/test-classes"


def unpack(aar):
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(OUT, name)
    stamp = os.path.join(dest, ".done")
    if not os.path.exists(stamp):
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        patch_res(os.path.join(dest, "res"))
        open(stamp, "w").close()
    into = TEST_CLASSES if name.startswith(TEST_ONLY) else CLASSES
    jars = [os.path.join(dest, "classes.jar")]
    libs = os.path.join(dest, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                names = [n for n in z.namelist() if not n.startswith("META-INF/")]
                z.extractall(into, [n for n in names if not stubbed(n)])
                for n in filter(stubbed, names):
                    if os.path.exists(os.path.join(into, n)):
                        os.remove(os.path.join(into, n))
    return dest, into == CLASSES


def stubbed(entry):
    """A library class that a stand-in in stubs/ replaces (with the members the library lacks)."""
    return entry.endswith(".class") and os.path.exists(os.path.join("stubs", entry.split("$")[0].replace(".class", "") + ".java"))


def patch_res(res):
    """The three known fixes for aapt 10 (../shared/deps.md)."""
    if not os.path.isdir(res):
        return
    for root, _, files in os.walk(res):
        for f in files:
            if not f.endswith(".xml"):
                continue
            p = os.path.join(root, f)
            s = t = open(p, encoding="utf-8").read()
            t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
            t = re.sub(r'\s+android:lStar="[^"]*"', "", t)
            t = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", t)
            t = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", t)
            t = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", t)
            if os.path.basename(root).startswith("layout"):
                t = re.sub(r'="@id/', '="@+id/', t)
            if s != t:
                open(p, "w", encoding="utf-8").write(t)


def package_of(dest):
    m = re.search(r'package="([^"]+)"', open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read())
    return m.group(1)


def main(framework):
    os.makedirs(OUT, exist_ok=True)
    os.makedirs(TEST_CLASSES, exist_ok=True)
    res_dirs, packages = [], []
    for aar in sorted(f for f in os.listdir(AARS) if f.endswith(".aar")):
        dest, main_lib = unpack(os.path.join(AARS, aar))
        os.remove(os.path.join(AARS, aar))  # copied anew each build, so a version the pom dropped goes
        res = os.path.join(dest, "res")
        if main_lib and os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
            pkg = package_of(dest)
            if pkg not in packages and pkg != "com.mivevex.android":
                packages.append(pkg)
    packages.append("com.mivevex.bcandroidshared")  # the shared module's classes read its R; its resources are in src/main/res
    gen = "target/generated-sources/r"
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", "src/main/AndroidManifest.xml", "-I", framework, "-J", gen,
           "-F", "target/resources.ap_", "-S", "src/main/res"]
    for r in res_dirs:
        cmd += ["-S", r]
    if os.path.isdir("src/main/assets"):
        cmd += ["-A", "src/main/assets"]
    cmd += ["--extra-packages", ":".join(packages)]
    subprocess.run(cmd, check=True)
    # core's colour-list inflater reads android:lStar (API 31), which framework-res lacks: it takes the index of
    # the library's own lStar
    for root, _, files in os.walk(gen):
        for p in (os.path.join(root, f) for f in files if f == "R.java"):
            s = open(p, encoding="utf-8").read()
            t = s if "ColorStateListItem_android_lStar" in s else re.sub(r"( +public static final int ColorStateListItem_)lStar( = \d+;)", r"\g<0>\n\1android_lStar\2", s)
            if s != t:
                open(p, "w", encoding="utf-8").write(t)


if __name__ == "__main__":
    main(sys.argv[1])
