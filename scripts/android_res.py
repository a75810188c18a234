#!/usr/bin/env python3
"""Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aars,
puts their classes into target/classes, makes their resources readable by Debian's aapt 1 (API 29
framework), packages them with src/main/res into target/resources.ap_, generates the libraries'
R classes into target/generated-sources/aapt and writes Robolectric's test_config.properties."""
import glob, os, re, shutil, subprocess, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.landavio.app"
ANY_FORMAT = "reference|color|float|dimension|string|integer|boolean"


def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/(\w+)", out))


def unpack(aar, classes, res_root):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                jar_path = os.path.join(T, "aar-jars", name + "-" + os.path.basename(entry))
                os.makedirs(os.path.dirname(jar_path), exist_ok=True)
                with open(jar_path, "wb") as f:
                    f.write(z.read(entry))
                with zipfile.ZipFile(jar_path) as jar:
                    jar.extractall(classes)
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        res = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
        if not res:
            return None, package
        dest = os.path.join(res_root, name)
        for entry in res:
            folder = entry.split("/")[1]
            api = re.search(r"-v(\d+)", folder)
            if api and int(api.group(1)) >= 30:
                continue
            z.extract(entry, dest)
        return os.path.join(dest, "res"), package


def rewrite(res_dirs, known):
    macros = {}
    files = [f for d in res_dirs for f in glob.glob(os.path.join(d, "*", "*.xml"))]
    texts = {f: open(f, encoding="utf-8").read() for f in files}
    for text in texts.values():
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[m.group(1)] = m.group(2).strip()

    def missing_attr(name):
        return name not in known

    def android_attr(m):
        rest = re.sub(r'\s*format="[^"]*"', "", m.group(1) + m.group(3))
        if missing_attr(m.group(2)):
            return '<attr name="android_%s" format="%s"%s>' % (m.group(2), ANY_FORMAT, m.group(4))
        return '<attr %sname="android:%s"%s>' % (rest.strip() + " " if rest.strip() else "", m.group(2), m.group(4))

    for f, text in texts.items():
        values = os.path.basename(os.path.dirname(f)).startswith("values")
        text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
        if values:
            text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                          r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
            text = re.sub(r'<attr\s([^>]*?)name="android:(\w+)"([^>]*?)(/?)>', android_attr, text)
            text = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>',
                          lambda m: "" if missing_attr(m.group(1)) else m.group(0), text)
        else:
            text = text.replace("@id/", "@+id/")
            text = re.sub(r'\s+android:(\w+)="[^"]*"',
                          lambda m: "" if missing_attr(m.group(1)) else m.group(0), text)
        text = re.sub(r'<item name="[^"]+"[^>]*>@android:color/system_\w+</item>', "", text)
        if text != texts[f]:
            with open(f, "w", encoding="utf-8") as out:
                out.write(text)


def main():
    classes = os.path.join(T, "classes")
    res_root = os.path.join(T, "aar-res")
    gen = os.path.join(T, "generated-sources", "aapt")
    for d in (res_root, gen):
        shutil.rmtree(d, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    os.makedirs(gen)
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(T, "aars", "*.aar"))):
        res, package = unpack(aar, classes, res_root)
        packages.append(package)
        if res:
            res_dirs.append(res)
    rewrite(res_dirs, framework_attrs())
    manifest = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
    apk = os.path.join(T, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
           "-S", os.path.join(ROOT, "src", "main", "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-I", FRAMEWORK, "-J", gen, "--extra-packages", ":".join(sorted(set(packages))),
            "--custom-package", APP_PACKAGE + ".aapt", "-F", apk]
    subprocess.run(cmd, check=True)
    config = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n"
                % (apk, manifest, APP_PACKAGE))


main()
