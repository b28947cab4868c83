#!/usr/bin/env python3
"""Recomputes the build set (the excludes in pom.xml) after `mvn -B test-compile` has run once.

A source file (src/main/java, stubs/) is in the build set when it compiles together with every other file of the set, stubs/ and
the generated R, with no source path: so the set is closed and javac pulls in no excluded file. Starting from
all files, every file that javac reports an error in is dropped, until none is left; the dropped files are
written to pom.xml between the build-set markers (a folder whose files are all dropped as one pattern).
Usage: python3 .ci/buildset.py   (from the project root; needs target/ from a Maven build)
"""
import glob, os, re, shutil, subprocess, sys, tempfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(root)
src = 'src/main/java'
cp_file = os.path.join(tempfile.mkdtemp(), 'cp.txt')
subprocess.run(['mvn', '-B', '-q', 'dependency:build-classpath', '-Dmdep.outputFile=' + cp_file], check=True)
# the libraries (never target/classes: it may hold classes of files that are excluded now), and the Kotlin
# file's classes, which kotlinc wrote before javac
kt = tempfile.mkdtemp()
kt_pkg = 'com/alroto/android/starzcommon/util'
os.makedirs(os.path.join(kt, kt_pkg))
for f in os.listdir(os.path.join('target/classes', kt_pkg)):
    if f.startswith('SocialShareUtils'):
        shutil.copy(os.path.join('target/classes', kt_pkg, f), os.path.join(kt, kt_pkg))
aars = sorted(glob.glob('target/aar/main/*/classes.jar') + glob.glob('target/aar/main/*/libs/*.jar'))
cp = ':'.join([kt] + aars + [open(cp_file).read().strip()])
roots = (src, 'stubs')
# every source file of src/main/java and stubs/, as (root, relative path); a relative path names the same
# folder in both roots, since the pom's excludes apply to every source root
java = sorted((r, os.path.relpath(os.path.join(dp, f), r)) for r in roots for dp, _, fs in os.walk(r)
              for f in fs if f.endswith('.java'))
extra = []
for d in ('target/generated-sources/r', 'target/generated-sources/r-libs'):
    for dp, _, fs in os.walk(d):
        extra += [os.path.join(dp, f) for f in fs if f.endswith('.java')]
good = set(java)
out = tempfile.mkdtemp()
while True:
    args = ['javac', '-nowarn', '-proc:none', '-implicit:none', '-Xmaxerrs', '100000', '-encoding', 'UTF-8',
            '--release', '17', '-sourcepath', '', '-cp', cp, '-d', out] + [os.path.join(r, f) for r, f in sorted(good)] + extra
    with tempfile.NamedTemporaryFile('w', delete=False) as at:
        at.write('\n'.join('"%s"' % a for a in args[1:]))
    r = subprocess.run(['javac', '@' + at.name], capture_output=True, text=True)
    bad = set()
    for m in re.finditer(r'^(\S+\.java):\d+: error', r.stderr, re.M):
        p = m.group(1)
        for root in roots:
            if p.startswith(root + '/'):
                bad.add((root, os.path.relpath(p, root)))
                break
        else:
            sys.exit('error outside the source roots:\n' + r.stderr[-3000:])
    print('set %d, errors in %d' % (len(good), len(bad)), file=sys.stderr)
    if not bad:
        if r.returncode != 0:
            sys.exit(r.stderr[-3000:])
        break
    good -= bad
dropped = sorted(set(f for _, f in set(java) - good))
kept = set(f for _, f in good)
# a folder whose every file is dropped (sub-folders included, in either root) becomes one pattern
def folder_all_dropped(d):
    return not any(f.startswith(d + '/') for f in kept)
pats, seen = [], set()
for f in dropped:
    d = os.path.dirname(f)
    top = None
    while d:
        if folder_all_dropped(d):
            top = d
        d = os.path.dirname(d)
    p = top + '/**' if top else f
    if p not in seen:
        seen.add(p)
        pats.append(p)
pom = open('pom.xml').read()
ind = ' ' * 16
body = ''.join('%s<exclude>%s</exclude>\n' % (ind, p) for p in pats)
pom = re.sub(r'(<!-- build-set:begin -->\n).*?(\s*<!-- build-set:end -->)', lambda m: m.group(1) + body + m.group(2).lstrip('\n'), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
print('%d of %d source files in the build; %d exclude patterns' % (len(good), len(java), len(pats)))
