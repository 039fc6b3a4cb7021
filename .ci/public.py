#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins every resource that res/ defines to the id R.java gives it."""
import os, re, glob
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
rjava = open(root + '/src/main/java/sk/quadevia/taxiapp/R.java').read()
ids = {}
cls = None
for line in rjava.splitlines():
    m = re.search(r'class (\w+)', line)
    if m and 'final class R' not in line:
        cls = m.group(1)
    m = re.search(r'int (\w+)=(0x[0-9a-f]+)', line)
    if m:
        ids[(cls, m.group(1))] = m.group(2)
res = root + '/src/main/res'
defined = set()
for d in os.listdir(res):
    t = d.split('-')[0]
    for f in os.listdir(os.path.join(res, d)):
        if t == 'values':
            if f == 'public.xml':
                continue
            txt = open(os.path.join(res, d, f)).read()
            for m in re.finditer(r'<(string|color|dimen|style|array|string-array|integer-array|item)\b[^>]*?name="([^"]+)"([^>]*)>', txt):
                tag, name, rest = m.groups()
                typ = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                if tag == 'item':
                    tm = re.search(r'type="(\w+)"', m.group(0))
                    if not tm: continue
                    typ = tm.group(1)
                defined.add((typ, name.replace('.', '_'), name))
        else:
            defined.add((t, f.split('.')[0], f.split('.')[0]))
out = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- Pins each resource to the id that R.java gives it. Written by .ci/public.py. -->', '<resources>']
for (c, n), v in sorted(ids.items(), key=lambda x: x[1]):
    if c == 'id':
        out.append(f'    <item type="id" name="{n}"/>')
        out.append(f'    <public type="id" name="{n}" id="{v}"/>')
        continue
    for (t, jn, rn) in defined:
        if t == c and jn == n:
            out.append(f'    <public type="{c}" name="{rn}" id="{v}"/>')
out.append('</resources>')
open(res + '/values/public.xml', 'w').write('\n'.join(out) + '\n')
