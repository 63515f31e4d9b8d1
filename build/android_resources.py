#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AAR libraries that copy-dependencies put
in target/aars, puts their classes on the class path (target/classes), merges their manifests into
the app's, and runs Debian's aapt to make edu.psu.pennstatego.R, the libraries' R classes and the
resource apk that Robolectric loads through com/android/tools/test_config.properties."""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

APP_PACKAGE = "edu.psu.pennstatego"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID = "http://schemas.android.com/apk/res/android"
base, target = sys.argv[1], sys.argv[2]
unpacked = os.path.join(target, "aar-unpacked")
classes = os.path.join(target, "classes")
shutil.rmtree(unpacked, ignore_errors=True)
os.makedirs(classes, exist_ok=True)

res_dirs, packages, manifests = [], [], []
for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
    out = os.path.join(unpacked, os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                # Kotlin finds top-level functions through META-INF/*.kotlin_module.
                z.extractall(classes, [n for n in z.namelist()
                                       if not n.startswith("META-INF/") or n.endswith(".kotlin_module")])
    manifest = os.path.join(out, "AndroidManifest.xml")
    manifests.append(manifest)
    res = os.path.join(out, "res")
    rtxt = os.path.join(out, "R.txt")
    if os.path.isdir(res) and os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
        # aapt v1 does not take the <id name="x"/> shorthand.
        for values in glob.glob(os.path.join(res, "values*", "*.xml")):
            with open(values, encoding="utf-8") as f:
                text = f.read()
            fixed = re.sub(r"<id name=", '<item type="id" name=', text)
            if fixed != text:
                with open(values, "w", encoding="utf-8") as f:
                    f.write(fixed)
        res_dirs.append(res)
        packages.append(ET.parse(manifest).getroot().get("package"))

# Merge the libraries' permissions and components into the app's manifest.
ET.register_namespace("android", ANDROID)
tree = ET.parse(os.path.join(base, "src", "main", "AndroidManifest.xml"))
root = tree.getroot()
app = root.find("application")
name_key = "{%s}name" % ANDROID
seen = {e.get(name_key) for e in root.iter() if e.get(name_key)}
for manifest in manifests:
    lib = ET.parse(manifest).getroot()
    for perm in lib.findall("uses-permission"):
        if perm.get(name_key) not in seen:
            seen.add(perm.get(name_key))
            root.insert(0, perm)
    lib_app = lib.find("application")
    for child in (lib_app if lib_app is not None else []):
        if child.get(name_key) not in seen:
            seen.add(child.get(name_key))
            app.append(child)
merged_dir = os.path.join(target, "merged")
os.makedirs(merged_dir, exist_ok=True)
merged = os.path.join(merged_dir, "AndroidManifest.xml")
text = ET.tostring(root, encoding="unicode").replace("${applicationId}", APP_PACKAGE)
with open(merged, "w", encoding="utf-8") as f:
    f.write(text)

gen = os.path.join(target, "generated-sources", "r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
apk = os.path.join(target, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", merged,
       "-S", os.path.join(base, "src", "main", "res")]
for res in res_dirs:
    cmd += ["-S", res]
cmd += ["-I", FRAMEWORK, "-J", gen, "--custom-package", APP_PACKAGE,
        "--extra-packages", ":".join(packages), "-F", apk]
subprocess.run(cmd, check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
            % (merged, apk, APP_PACKAGE))
