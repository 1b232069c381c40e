"""Recomputes build/pending.txt: compiles (mvn -o clean compile) and adds every source file that reports an error, with
its first error as the reason, until the build passes. `--from-scratch` starts from an empty list, so files whose
gaps have been filled come in. Run from the project dir: python3 build/update-pending.py [--from-scratch]"""
import collections, os, re, subprocess, sys

PENDING = 'build/pending.txt'
ERROR = re.compile(r'\[ERROR\] (?:file://)?\S*?/target/sources/(\S+?\.(?:kt|java)):\[?(\d+)[:,](\d+)\]?:? (.*)')


def read():
    head, files = [], collections.OrderedDict()
    for line in open(PENDING):
        if line.startswith('#') or not line.strip():
            head.append(line)
            continue
        path, _, reason = line.partition('#')
        files[path.strip()] = reason.strip()
    return head, files


def write(head, files):
    with open(PENDING, 'w') as out:
        out.writelines(head)
        for path in sorted(files):
            out.write(f'{path}  # {files[path]}\n')


head, files = read()
if '--from-scratch' in sys.argv:
    files.clear()
    write(head, files)
env = dict(os.environ, MAVEN_OPTS=os.environ.get('MAVEN_OPTS', '-Xmx8g -Xss4m'))
while True:
    run = subprocess.run(['mvn', '-B', '-o', 'clean', 'compile', '-Dmaven.compiler.maxerrs=100000'],
                         capture_output=True, text=True, env=env)
    errors = collections.OrderedDict()
    for m in ERROR.finditer(run.stdout + run.stderr):
        errors.setdefault(m.group(1), m.group(4).strip().replace('#', '')[:110])
    print(f'{len(errors)} files with errors; {len(files)} pending', flush=True)
    if not errors:
        if run.returncode != 0:
            sys.exit(run.stdout[-3000:])
        break
    files.update(errors)
    write(head, files)
