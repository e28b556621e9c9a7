#!/usr/bin/env python3
"""Keeps the first commit's resource ids.

  r_values.py pins   rewrites src/main/res/values/public.xml: every name that the
                     first commit's R (src/main/java/com/tornero/ai/R.java) holds and
                     that src/main/res defines is pinned to its value there.
  r_values.py check  fails when aapt's R (target/generated-sources/r) gives such a
                     name another value.
"""
import os, re, sys, glob
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, 'src/main/res')
FIRST_R = os.path.join(ROOT, 'src/main/java/com/tornero/ai/R.java')
AAPT_R = os.path.join(ROOT, 'target/generated-sources/r/com/tornero/ai/R.java')
VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style',
              'plurals': 'plurals', 'integer': 'integer', 'attr': 'attr', 'array': 'array',
              'string-array': 'array', 'integer-array': 'array', 'bool': 'bool'}


def read_r(path):
    values, kind = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'class (\w+)', line)
        if m and 'static' in line:
            kind = m.group(1)
            continue
        m = re.search(r'\bint (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;', line)
        if m and kind != 'styleable':
            values[(kind, m.group(1))] = int(m.group(2), 0)
    return values


def defined():
    names = set()
    layout_ids = set()
    for folder in os.listdir(RES):
        kind = folder.split('-')[0]
        for f in glob.glob(os.path.join(RES, folder, '*')):
            if kind != 'values':
                names.add((kind, os.path.basename(f).split('.')[0]))
            if not f.endswith('.xml') or os.path.basename(f) == 'public.xml':
                continue
            if kind != 'values':
                layout_ids |= set(re.findall(r'@\+id/(\w+)', open(f, encoding='utf-8').read()))
            if os.path.basename(f) == 'ids_pinned.xml':
                continue
            root = ET.parse(f).getroot()
            for el in root.iter():
                name = el.get('name')
                if kind == 'values' and name and el.tag in VALUE_TAGS and (el.tag != 'attr' or ':' not in name):
                    names.add((VALUE_TAGS[el.tag], name))
                if kind == 'values' and el.tag == 'item' and el.get('type') and name:
                    names.add((el.get('type'), name))
    return names, layout_ids


def pins():
    first = read_r(FIRST_R)
    names, layout_ids = defined()
    # an id that only a layout's @+id defines is declared here too, since aapt pins declared ids only
    undeclared = sorted(n for n in layout_ids if ('id', n) not in names and ('id', n) in first)
    ids = ['<?xml version="1.0" encoding="utf-8"?>',
           '<!-- Written by .ci/r_values.py: the first commit\'s ids that only layouts define. -->', '<resources>']
    ids += ['    <item type="id" name="%s"/>' % n for n in undeclared] + ['</resources>']
    open(os.path.join(RES, 'values/ids_pinned.xml'), 'w').write('\n'.join(ids) + '\n')
    names |= set(('id', n) for n in undeclared)
    lines = ['<?xml version="1.0" encoding="utf-8"?>',
             '<!-- Written by .ci/r_values.py: the first commit\'s ids for the names res defines. -->',
             '<resources>']
    for (kind, name), value in sorted(first.items(), key=lambda kv: kv[1]):
        if (kind, name) in names:
            lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, value))
    lines.append('</resources>')
    open(os.path.join(RES, 'values/public.xml'), 'w').write('\n'.join(lines) + '\n')


def check():
    first = read_r(FIRST_R)
    aapt = read_r(AAPT_R) if os.path.exists(AAPT_R) else {}  # aapt writes no R while res is empty
    bad = [(k, n, first[(k, n)], v) for (k, n), v in aapt.items() if (k, n) in first and first[(k, n)] != v]
    for k, n, want, got in bad:
        print('R.%s.%s is 0x%08x, the first commit has 0x%08x' % (k, n, got, want))
    kept = sum(1 for key in aapt if key in first)
    print('R: %d of the first commit\'s %d names defined, %d with another value' % (kept, len(first), len(bad)))
    return 1 if bad else 0


if __name__ == '__main__':
    if sys.argv[1:] == ['pins']:
        pins()
    elif sys.argv[1:] == ['check']:
        sys.exit(check())
    else:
        sys.exit(__doc__)
