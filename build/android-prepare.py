#!/usr/bin/env python3
"""The Android part of the Maven build, run in generate-sources:
1. unpacks each AAR that Maven copied to target/aar-files (and target/aar-test-files), makes its res/ readable by aapt1 and
   puts their classes on the class path: into target/classes (target/test-classes for test AARs);
2. runs Debian's aapt over the app's res/ and every AAR's res/: R.java for lab.italkutalk and target/resources.ap_;
3. writes R for each library package from the app's R, with only the names its R.txt lists (and a whole copy for --extra-packages);
4. writes lab.italkutalk.BuildConfig;
5. copies the app's sources to target/app-src, leaving out the files that build/excluded-sources.txt names.
Usage: android-prepare.py TARGET MANIFEST RES ASSETS EXTRA_PACKAGES EXCLUDED SRC_DIR BUILD_TYPE SERVER_URL"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
target, manifest, app_res, assets, extra_packages, excluded, src_dir, build_type, server_url = sys.argv[1:10]


def unpack_aars(folder, classes):
    """Unpacks the AARs in folder; their classes (classes.jar and libs/*.jar) go into the classes folder."""
    res_dirs, jars = [], []
    for name in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
        if not name.endswith('.aar'):
            continue
        out = os.path.join(target, 'aar', name[:-4])
        stamp = os.path.join(out, '.unpacked')
        if not os.path.exists(stamp):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(os.path.join(folder, name)) as aar:
                aar.extractall(out)
            if os.path.isdir(os.path.join(out, 'res')):
                fix_res(os.path.join(out, 'res'))
            open(stamp, 'w').close()
        jars.append(os.path.join(out, 'classes.jar'))
        libs = os.path.join(out, 'libs')
        if os.path.isdir(libs):
            jars += sorted(os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar'))
        if os.path.isdir(os.path.join(out, 'res')) and os.listdir(os.path.join(out, 'res')):
            res_dirs.append(out)
    for jar in filter(os.path.exists, jars):
        with zipfile.ZipFile(jar) as z:
            z.extractall(classes, [i for i in z.namelist() if not i.startswith('META-INF/') or i.startswith('META-INF/services/')
                                   or i.endswith('.kotlin_module')])
    return res_dirs


def fix_res(res):
    """aapt1 can't read some aapt2-era resource forms; rewrite them to the older ones."""
    for root, _, files in os.walk(res):
        for f in files:
            if not f.endswith('.xml'):
                continue
            path = os.path.join(root, f)
            text = open(path, encoding='utf-8').read()
            if os.path.basename(root).startswith('values'):
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                new = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'<attr[^>]*name="android:[^"]+"[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), new)
                new = re.sub(r'<declare-styleable name="[^"]+">.*?</declare-styleable>', dedupe_styleable, new, flags=re.S)
            else:
                new = re.sub(r'"@id/', '"@+id/', text)
            if new != text:
                open(path, 'w', encoding='utf-8').write(new)


def dedupe_styleable(match):
    seen, lines = set(), []
    for line in match.group(0).split('\n'):
        m = re.match(r'\s*<attr name="([^"]+)"\s*/>\s*$', line)
        if m:
            if m.group(1) in seen:
                continue
            seen.add(m.group(1))
        lines.append(line)
    return '\n'.join(lines)


def package_of(folder):
    return re.search(r'package="([^"]+)"', open(os.path.join(folder, 'AndroidManifest.xml')).read()).group(1)


def r_classes(text):
    """type -> {name: declaration} from an aapt R.java."""
    result = {}
    for cls in re.finditer(r'public static final class (\w+) \{(.*?)\n    \}', text, re.S):
        decls = {}
        for m in re.finditer(r'public static final int(\[\])? (\w+)\s*=\s*(\{[^}]*\}|[^;]+);', cls.group(2), re.S):
            decls[m.group(2)] = m.group(0)
        result[cls.group(1)] = decls
    return result


def write_r(package, classes, names=None):
    lines = ['package %s;' % package, '', 'public final class R {']
    for kind, decls in classes.items():
        wanted = [d for n, d in decls.items() if names is None or (kind, n) in names]
        if wanted:
            lines.append('    public static final class %s {' % kind)
            lines += ['        ' + d.replace('public static final', 'public static') for d in wanted]
            lines.append('    }')
    lines.append('}')
    path = os.path.join(target, 'generated-sources', 'r', *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'w').write('\n'.join(lines) + '\n')


def copy_sources():
    skip = {l.strip() for l in open(excluded) if l.strip() and not l.startswith('#')}
    out = os.path.join(target, 'app-src')
    wanted = set()
    for root, _, files in os.walk(src_dir):
        for f in files:
            path = os.path.join(root, f)
            if path in skip:
                continue
            rel = os.path.relpath(path, src_dir)
            wanted.add(rel)
            dst = os.path.join(out, rel)
            if not os.path.exists(dst) or os.path.getmtime(dst) < os.path.getmtime(path):
                os.makedirs(os.path.dirname(dst), exist_ok=True)
                shutil.copy2(path, dst)
    for root, _, files in os.walk(out):
        for f in files:
            if os.path.relpath(os.path.join(root, f), out) not in wanted:
                os.remove(os.path.join(root, f))


libraries = unpack_aars(os.path.join(target, 'aar-files'), os.path.join(target, 'classes'))
unpack_aars(os.path.join(target, 'aar-test-files'), os.path.join(target, 'test-classes'))
r_dir = os.path.join(target, 'generated-sources', 'r')
shutil.rmtree(r_dir, ignore_errors=True)
os.makedirs(r_dir)
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', FRAMEWORK, '-S', app_res]
for lib in libraries:
    command += ['-S', os.path.join(lib, 'res')]
if os.path.isdir(assets):
    command += ['-A', assets]
command += ['-J', r_dir, '-F', os.path.join(target, 'resources.ap_')]
subprocess.run(command, check=True)
app_r = r_classes(open(os.path.join(r_dir, 'lab', 'italkutalk', 'R.java')).read())
for folder in os.listdir(os.path.join(target, 'aar')):
    folder = os.path.join(target, 'aar', folder)
    r_txt = os.path.join(folder, 'R.txt')
    if os.path.exists(r_txt) and os.path.getsize(r_txt) and package_of(folder) != 'lab.italkutalk':
        names = {tuple(l.split()[1:3]) for l in open(r_txt) if l.strip()}
        write_r(package_of(folder), app_r, names)
for package in filter(None, extra_packages.split(':')):
    write_r(package, app_r)
config = os.path.join(target, 'generated-sources', 'buildconfig', 'lab', 'italkutalk', 'BuildConfig.java')
os.makedirs(os.path.dirname(config), exist_ok=True)
open(config, 'w').write('package lab.italkutalk;\n\npublic final class BuildConfig {\n'
                        '    public static final boolean DEBUG = %s;\n'
                        '    public static final String APPLICATION_ID = "lab.italkutalk";\n'
                        '    public static final String BUILD_TYPE = "%s";\n'
                        '    public static final int VERSION_CODE = 1;\n'
                        '    public static final String VERSION_NAME = "2.3.3";\n'
                        '    public static final String SERVER_URL = "%s";\n}\n'
                        % (str(build_type == 'debug').lower(), build_type, server_url))
copy_sources()
