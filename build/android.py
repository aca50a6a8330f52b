#!/usr/bin/env python3
"""The Android half of the build, run by Maven in generate-sources.

Debian's aapt (version 1, API 29) packages src/main/res and every library's res/ into one resource
apk; Maven can't do what Android's build plugin does, so this script:
  1. unpacks each AAR that Maven resolved (target/aars.txt): its classes into target/classes, its
     res/ rewritten for aapt 1 (see fix_res), its manifest and R.txt kept;
  2. merges the library manifests into the app's;
  3. runs aapt once, writing R for com.telvilix, and R for each library's package from its own R.txt
     with the final ids; compiles them into target/classes;
  4. writes com/android/tools/test_config.properties, which tells Robolectric where the apk is.
Usage: android.py BASEDIR FRAMEWORK_RES_APK ANDROID_ALL_JAR
"""
import hashlib, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ANDROID = "http://schemas.android.com/apk/res/android"
TOOLS = "http://schemas.android.com/tools"
AAPT = "http://schemas.android.com/aapt"
for prefix, uri in (("android", ANDROID), ("tools", TOOLS), ("aapt", AAPT),
                    ("app", "http://schemas.android.com/apk/res-auto")):
    ET.register_namespace(prefix, uri)

base, framework, android_jar = sys.argv[1:4]
target = os.path.join(base, "target")
classes = os.path.join(target, "classes")
aar_dir = os.path.join(target, "aars")
APP_PACKAGE = "com.telvilix"


def run(*cmd):
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode:
        sys.exit(f"{cmd[0]} failed:\n{result.stdout}\n{result.stderr}")
    return result.stdout


def framework_attrs():
    """Names of the android: attributes that API 29 has."""
    names = set()
    for line in run("aapt", "dump", "resources", framework).splitlines():
        m = re.search(r" android:attr/(\w+):", line)
        if m:
            names.add(m.group(1))
    return names


# ---- 1. the AARs ------------------------------------------------------------------------------

def unpack(aar, out):
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    jars = [os.path.join(out, "classes.jar")]
    libs = os.path.join(out, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if not os.path.exists(jar):
            continue
        with zipfile.ZipFile(jar) as z:
            for name in z.namelist():
                if name.endswith("/") or name.endswith("module-info.class") or \
                        name.startswith("META-INF/versions/") or \
                        re.match(r"META-INF/[^/]+\.(SF|RSA|DSA|MF)$", name):
                    continue
                z.extract(name, classes)


def qualifier_api(folder):
    m = re.search(r"-v(\d+)$", folder)
    return int(m.group(1)) if m else 0


MACROS = {}
FRACTIONS = set()


def expand(text):
    """Replaces @macro/name by the macro's value (macros are aapt2's; aapt 1 has none), and points
    references to percentage dimens at the fractions they become."""
    while text and "@macro/" in text:
        text = re.sub(r"@macro/(\w+)", lambda m: MACROS[m.group(1)].strip(), text)
    if text and "@dimen/" in text:
        text = re.sub(r"@dimen/(\w+)",
                      lambda m: ("@fraction/" if m.group(1) in FRACTIONS else "@dimen/") + m.group(1), text)
    return text


def fix_res(src, dst, attrs):
    """Copies a library's res/ so that aapt 1 with API 29 reads it."""
    MACROS.clear()
    FRACTIONS.clear()
    for folder in os.listdir(src):
        if folder.startswith("values"):
            for name in os.listdir(os.path.join(src, folder)):
                root = ET.parse(os.path.join(src, folder, name)).getroot()
                for m in root.findall("macro"):
                    MACROS[m.get("name")] = m.text or ""
                for d in root.findall("dimen"):
                    if (d.text or "").strip().endswith("%"):
                        FRACTIONS.add(d.get("name"))
    known = {"anim", "animator", "color", "drawable", "font", "interpolator", "layout", "menu",
             "mipmap", "raw", "transition", "values", "xml"}
    for folder in sorted(os.listdir(src)):
        if folder.split("-")[0] not in known or qualifier_api(folder) >= 30:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for name in sorted(os.listdir(os.path.join(src, folder))):
            path = os.path.join(src, folder, name)
            if not name.endswith(".xml"):
                shutil.copy(path, os.path.join(dst, folder, name))
            elif folder.startswith("values"):
                fix_values(path, os.path.join(dst, folder, name), attrs)
            else:
                fix_file(path, os.path.join(dst, folder), name, attrs)


def drop_unknown_android_attrs(element, attrs):
    for key in list(element.attrib):
        if key.startswith("{%s}" % ANDROID) and key.split("}")[1] not in attrs:
            del element.attrib[key]


def fix_values(path, out, attrs):
    tree = ET.parse(path)
    root = tree.getroot()
    for m in root.findall("macro"):
        root.remove(m)
    for element in list(root):
        if element.tag is ET.Comment:
            continue
        name = element.get("name", "")
        if element.tag == "id":
            element.tag = "item"
            element.set("type", "id")
        elif element.tag == "font":
            element.tag = "item"
            element.set("type", "font")
        elif element.tag == "dimen" and (element.text or "").strip().endswith("%"):
            element.tag = "item"
            element.set("type", "fraction")
        elif element.tag == "declare-styleable":
            for attr in list(element):
                if attr.tag != "attr":
                    continue
                aname = attr.get("name", "")
                if aname.startswith("android:"):
                    if aname[8:] not in attrs:
                        element.remove(attr)
                        continue
                    attr.attrib.pop("format", None)
        elif element.tag == "style":
            for item in list(element):
                iname = item.get("name", "")
                if iname.startswith("android:") and iname[8:] not in attrs:
                    element.remove(item)
        if element.tag == "attr" and name.startswith("android:"):
            element.attrib.pop("format", None)
        element.text = expand(element.text)
        for child in element.iter():
            child.text = expand(child.text)
    tree.write(out, encoding="utf-8", xml_declaration=True)


def fix_file(path, out_dir, name, attrs):
    tree = ET.parse(path)
    root = tree.getroot()
    stem = name[:-4]
    count = 0
    # inline <aapt:attr name="android:drawable"><vector …/></aapt:attr> → a file of its own
    for parent in list(root.iter()):
        for child in list(parent):
            if child.tag != "{%s}attr" % AAPT:
                continue
            count += 1
            inner = list(child)[0]
            extracted = "%s__%d" % (stem, count)
            ET.ElementTree(inner).write(os.path.join(out_dir, extracted + ".xml"),
                                        encoding="utf-8", xml_declaration=True)
            parent.remove(child)
            attr = child.get("name")
            key = "{%s}%s" % (ANDROID, attr[8:]) if attr.startswith("android:") else attr
            parent.set(key, "@%s/%s" % (os.path.basename(out_dir).split("-")[0], extracted))
    for element in root.iter():
        drop_unknown_android_attrs(element, attrs)
        for key, value in element.attrib.items():
            value = expand(value)
            element.set(key, value)
            if value.startswith("@id/"):
                element.set(key, "@+id/" + value[4:])
    tree.write(os.path.join(out_dir, name), encoding="utf-8", xml_declaration=True)
    # the extracted files may themselves hold aapt:attr or new attributes
    for i in range(1, count + 1):
        extracted = "%s__%d.xml" % (stem, i)
        fix_file(os.path.join(out_dir, extracted), out_dir, extracted, attrs)


def package_of(manifest):
    return ET.parse(manifest).getroot().get("package")


# ---- 2. manifests -----------------------------------------------------------------------------

def merge_manifests(app_manifest, libraries, out):
    tree = ET.parse(app_manifest)
    root = tree.getroot()
    application = root.find("application")
    name_key = "{%s}name" % ANDROID
    seen = {(e.tag, e.get(name_key)): e for e in list(root) + list(application)}
    for manifest in libraries:
        lib = ET.parse(manifest).getroot()
        children = [(root, e) for e in lib if e.tag in ("uses-permission", "permission")]
        lib_app = lib.find("application")
        if lib_app is not None:
            children += [(application, e) for e in lib_app]
        for parent, element in children:
            key = (element.tag, element.get(name_key))
            if element.get("{%s}node" % TOOLS) == "remove":
                continue
            if key in seen:
                # a component that several libraries declare gets the meta-data of each (e.g.
                # Firebase's ComponentDiscoveryService lists every library's registrar)
                known = {(c.tag, c.get(name_key)) for c in seen[key]}
                seen[key].extend(c for c in element if (c.tag, c.get(name_key)) not in known)
                continue
            seen[key] = element
            parent.append(element)
    for element in root.iter():
        for key in list(element.attrib):
            if key.startswith("{%s}" % TOOLS):
                del element.attrib[key]
            else:
                element.set(key, element.get(key).replace("${applicationId}", APP_PACKAGE))
    tree.write(out, encoding="utf-8", xml_declaration=True)


# ---- 3. R -------------------------------------------------------------------------------------

def read_symbols(path):
    """R.txt lines: 'int[] styleable X { … }' or 'int attr y 0x7f…' → {(type, name): (kind, value)}."""
    symbols = {}
    if os.path.exists(path):
        for line in open(path):
            parts = line.split(None, 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_r(package, fields, out_root, final):
    lines = ["package %s;" % package, "", "public final class R {"]
    by_type = {}
    for (rtype, name), (kind, value) in sorted(fields.items()):
        by_type.setdefault(rtype, []).append((kind, name, value))
    modifier = "public static final" if final else "public static"
    for rtype, entries in sorted(by_type.items()):
        lines.append("  public static final class %s {" % rtype)
        for kind, name, value in entries:
            lines.append("    %s %s %s = %s;" % (modifier, kind, name, value))
        lines.append("  }")
    lines.append("}")
    path = os.path.join(out_root, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("\n".join(lines) + "\n")
    return path


def library_fields(lib_symbols, final_symbols):
    fields = {}
    for key, (kind, value) in lib_symbols.items():
        if key in final_symbols:
            fields[key] = final_symbols[key]
            continue
        rtype, name = key
        # an android: attribute API 29 lacks was dropped from its styleable: alias its index to the
        # library's own attribute of that name where there is one
        alias = (rtype, name.replace("_android_", "_", 1))
        fields[key] = final_symbols.get(alias, (kind, value))
    return fields


def main():
    aars = [p for p in open(os.path.join(target, "aars.txt")).read().strip().split(os.pathsep) if p]
    os.makedirs(classes, exist_ok=True)
    stamp = hashlib.sha1(("\n".join(aars) + open(__file__).read()).encode()).hexdigest()
    stamp_file = os.path.join(aar_dir, ".stamp")
    libraries = []  # (name, folder)
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        libraries.append((name, os.path.join(aar_dir, name)))
    if not os.path.exists(stamp_file) or open(stamp_file).read() != stamp:
        shutil.rmtree(aar_dir, ignore_errors=True)
        attrs = framework_attrs()
        for aar, (name, folder) in zip(aars, libraries):
            unpack(aar, folder)
            if os.path.isdir(os.path.join(folder, "res")):
                fix_res(os.path.join(folder, "res"), os.path.join(folder, "res-aapt"), attrs)
        with open(stamp_file, "w") as f:
            f.write(stamp)

    manifest = os.path.join(target, "AndroidManifest.xml")
    merge_manifests(os.path.join(base, "src", "main", "AndroidManifest.xml"),
                    [os.path.join(f, "AndroidManifest.xml") for _, f in libraries
                     if os.path.exists(os.path.join(f, "AndroidManifest.xml"))], manifest)

    gen = os.path.join(target, "generated-sources", "r")
    symbols = os.path.join(target, "r-symbols")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(symbols, exist_ok=True)
    apk = os.path.join(target, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", manifest, "-I", framework, "-J", gen, "-F", apk,
               "--output-text-symbols", symbols, "-S", os.path.join(base, "src", "main", "res")]
    for _, folder in libraries:
        if os.path.isdir(os.path.join(folder, "res-aapt")):
            command += ["-S", os.path.join(folder, "res-aapt")]
    run(*command)

    # R's ids are compiled into the classes that use them: when they change, drop the classes the
    # compiler made last time, so that it compiles them again
    ids = hashlib.sha1(open(os.path.join(symbols, "R.txt"), "rb").read()).hexdigest()
    ids_file = os.path.join(target, "r-ids.sha1")
    if os.path.exists(ids_file) and open(ids_file).read() != ids:
        created = os.path.join(target, "maven-status", "maven-compiler-plugin", "compile",
                               "default-compile", "createdFiles.lst")
        if os.path.exists(created):
            for line in open(created).read().split():
                if os.path.exists(os.path.join(classes, line)):
                    os.remove(os.path.join(classes, line))
    with open(ids_file, "w") as f:
        f.write(ids)

    final_symbols = read_symbols(os.path.join(symbols, "R.txt"))
    sources = [os.path.join(gen, *APP_PACKAGE.split("."), "R.java")]
    packages = {}
    for _, folder in libraries:
        lib_manifest = os.path.join(folder, "AndroidManifest.xml")
        if os.path.exists(lib_manifest):
            package = package_of(lib_manifest)
            if package != APP_PACKAGE:
                packages.setdefault(package, {}).update(
                    read_symbols(os.path.join(folder, "R.txt")))
    for package, lib_symbols in sorted(packages.items()):
        sources.append(write_r(package, library_fields(lib_symbols, final_symbols), gen, False))
    run("javac", "-nowarn", "-encoding", "UTF-8", "--release", "17", "-d", classes, *sources)

    config = os.path.join(classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, apk, APP_PACKAGE))


main()
