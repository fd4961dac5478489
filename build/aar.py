#!/usr/bin/env python3
"""Étape generate-sources du pom : classes des AAR sur les class paths, puis l'apk de ressources par aapt.

Lit target/aapt/aar.txt (dependency:list, ordre de résolution). Les AAR de test vont dans
target/test-classes, les autres dans target/classes ; l'apk (ressources de l'app d'abord, puis celles
des AAR) va dans target/aapt/resources.ap_, les classes R des AAR dans target/aapt/gen.
"""
import os, re, shutil, subprocess, sys, zipfile

cible = sys.argv[1]
base = os.path.dirname(cible)
aapt = os.path.join(cible, "aapt")
framework = "/usr/share/android-framework-res/framework-res.apk"

aars = []  # (artefact, portée, chemin)
for ligne in open(os.path.join(aapt, "aar.txt"), encoding="utf-8"):
    m = re.match(r"\s*([^:\s]+):([^:]+):aar:([^:]+):(\w+):(\S+\.aar)", ligne)
    if m:
        aars.append((m.group(2), m.group(4), m.group(5)))


def lancer(cmd):
    """aapt, sans ses avertissements (framework-res 29 + le petit apk « android ») sauf en cas d'échec."""
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit(r.returncode)


def recent(chemins):
    t = 0
    for c in chemins:
        for racine, _, fichiers in os.walk(c) if os.path.isdir(c) else [(os.path.dirname(c), [], [os.path.basename(c)])]:
            t = max(t, os.path.getmtime(racine))  # un fichier retiré change son dossier
            for f in fichiers:
                p = os.path.join(racine, f)
                if os.path.exists(p):
                    t = max(t, os.path.getmtime(p))
    return t


# 1. classes.jar et libs/*.jar de chaque AAR
for dossier, test in (("classes", False), ("test-classes", True)):
    dest = os.path.join(cible, dossier)
    liste = sorted(p for _, s, p in aars if (s == "test") == test)
    marque = os.path.join(dest, ".aar")
    if os.path.exists(marque) and open(marque).read() == "\n".join(liste):
        continue
    os.makedirs(dest, exist_ok=True)
    for p in liste:
        with zipfile.ZipFile(p) as z:
            for n in z.namelist():
                if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                    with z.open(n) as f, zipfile.ZipFile(f) as jar:
                        for e in jar.namelist():
                            if not e.startswith("META-INF/"):
                                jar.extract(e, dest)
    open(marque, "w").write("\n".join(liste))

# 2. ressources : les res des AAR (hors test), avec <id name="x"/> réécrit pour aapt v1
manifeste = os.path.join(base, "src/main/AndroidManifest.xml")
res_app = os.path.join(base, "src/main/res")
apk = os.path.join(aapt, "resources.ap_")
entrees = [manifeste, res_app, os.path.abspath(__file__)]
marque = os.path.join(aapt, "apk.aar")
liste = "\n".join(p for _, _, p in aars)
if os.path.exists(apk) and os.path.getmtime(apk) > recent(entrees) and os.path.exists(marque) \
        and open(marque).read() == liste:
    sys.exit(0)

dossiers_res, paquets = [], []
for nom, s, p in aars:
    if s == "test":
        continue
    with zipfile.ZipFile(p) as z:
        noms = z.namelist()
        paquet = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
        if "R.txt" in noms and z.read("R.txt").strip():
            paquets.append(paquet)
        if not any(n.startswith("res/") and not n.endswith("/") for n in noms):
            continue
        d = os.path.join(aapt, "res", nom)
        shutil.rmtree(d, ignore_errors=True)
        for n in noms:
            if n.startswith("res/") and not n.endswith("/"):
                z.extract(n, os.path.join(aapt, "res", nom + ".tmp"))
        shutil.move(os.path.join(aapt, "res", nom + ".tmp", "res"), d)
        shutil.rmtree(os.path.join(aapt, "res", nom + ".tmp"))
        for racine, _, fichiers in os.walk(d):
            if os.path.basename(racine).startswith("values"):
                for f in fichiers:
                    q = os.path.join(racine, f)
                    t = open(q, encoding="utf-8").read()
                    t2 = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
                    if t2 != t:
                        open(q, "w", encoding="utf-8").write(t2)
        dossiers_res.append(d)

# 3. petit apk « android » : les attributs qui manquent à framework-res (API 29)
inc = os.path.join(aapt, "android")
os.makedirs(os.path.join(inc, "res/values"), exist_ok=True)
open(os.path.join(inc, "AndroidManifest.xml"), "w").write(
    '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
open(os.path.join(inc, "res/values/attrs.xml"), "w").write(
    '<resources>\n  <attr name="lStar" format="float"/>\n  <attr name="dataExtractionRules" format="reference"/>\n'
    '  <public type="attr" name="lStar" id="0x01010647"/>\n'
    '  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>\n</resources>\n')
lancer(["aapt", "package", "-f", "-x", "-M", os.path.join(inc, "AndroidManifest.xml"),
                "-S", os.path.join(inc, "res"), "-F", os.path.join(aapt, "android.apk")])

# 4. l'apk de l'app ; R.java de l'app reste celui du dépôt (--custom-package = un paquet d'AAR)
gen = os.path.join(aapt, "gen")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifeste, "-I", framework,
       "-I", os.path.join(aapt, "android.apk"), "-S", res_app]
for d in dossiers_res:
    cmd += ["-S", d]
if os.path.isdir(os.path.join(base, "src/main/assets")):
    cmd += ["-A", os.path.join(base, "src/main/assets")]
cmd += ["-J", gen, "--custom-package", "androidx.appcompat",
        "--extra-packages", ":".join(p for p in paquets if p != "androidx.appcompat"), "-F", apk]
lancer(cmd)
open(marque, "w").write(liste)
