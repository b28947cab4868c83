#!/usr/bin/env python3
"""Recomputes the build set (the excludes in pom.xml) after `mvn -B test-compile` has run once.

A first-commit file is in the build set when it compiles together with every other file of the set, stubs/ and
the generated R, with no source path: so the set is closed and javac pulls in no excluded file. Starting from
all files, every file that javac reports an error in is dropped, until none is left; the dropped files are
written to pom.xml between the build-set markers (a folder whose files are all dropped as one pattern).
Usage: python3 .ci/buildset.py   (from the project root; needs target/ from a Maven build)
"""
import os, re, subprocess, sys, tempfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(root)
src = 'src/main/java'
cp_file = os.path.join(tempfile.mkdtemp(), 'cp.txt')
subprocess.run(['mvn', '-B', '-q', 'dependency:build-classpath', '-Dmdep.outputFile=' + cp_file], check=True)
cp = 'target/classes:' + open(cp_file).read().strip()
first = subprocess.run(['git', 'rev-list', '--max-parents=0', 'HEAD'], capture_output=True, text=True).stdout.split()[-1]
listed = subprocess.run(['git', 'ls-tree', '-r', '--name-only', first, src], capture_output=True, text=True).stdout.split()
java = sorted(os.path.relpath(p, src) for p in (subprocess.run(['git', 'ls-files', src], capture_output=True, text=True).stdout.split())
              if p.endswith('.java') and os.path.exists(p))
extra = []
for d in ('stubs', 'target/generated-sources/r', 'target/generated-sources/r-libs'):
    for dp, _, fs in os.walk(d):
        extra += [os.path.join(dp, f) for f in fs if f.endswith('.java')]
good = set(java)
out = tempfile.mkdtemp()
while True:
    args = ['javac', '-nowarn', '-proc:none', '-implicit:none', '-Xmaxerrs', '100000', '-encoding', 'UTF-8',
            '--release', '17', '-sourcepath', '', '-cp', cp, '-d', out] + [os.path.join(src, f) for f in sorted(good)] + extra
    with tempfile.NamedTemporaryFile('w', delete=False) as at:
        at.write('\n'.join('"%s"' % a for a in args[1:]))
    r = subprocess.run(['javac', '@' + at.name], capture_output=True, text=True)
    bad = set()
    for m in re.finditer(r'^(\S+\.java):\d+: error', r.stderr, re.M):
        p = m.group(1)
        if p.startswith(src + '/'):
            bad.add(os.path.relpath(p, src))
        elif not p.startswith('target/'):
            sys.exit('error outside src/main/java:\n' + r.stderr[-3000:])
    print('set %d, errors in %d' % (len(good), len(bad)), file=sys.stderr)
    if not bad:
        if r.returncode != 0:
            sys.exit(r.stderr[-3000:])
        break
    good -= bad
dropped = sorted(set(java) - good)
# a folder whose every file is dropped (sub-folders included) becomes one pattern
def folder_all_dropped(d):
    return all(f in set(dropped) for f in java if f.startswith(d + '/'))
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
print('%d of %d first-commit files in the build; %d exclude patterns' % (len(good), len(java), len(pats)))
