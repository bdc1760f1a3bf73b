#!/usr/bin/env python3
# Writes src/main/res/values/public.xml and ids.xml: each resource that res/ defines keeps the id
# that R.java gives it, and each id it pins is declared. Run it after adding a resource: python3 .ci/public_ids.py
import os, re, glob
root = os.path.join(os.path.dirname(__file__), '..')
rjava = open(os.path.join(root, 'src/main/java/com/evrinex/formIt/R.java')).read()
ids = {}
for block in re.finditer(r'public static final class (\w+) \{(.*?)\n    \}', rjava, re.S):
    for name, value in re.findall(r'int (\w+) = (0x[0-9a-f]+);', block.group(2)):
        ids[(block.group(1), name)] = value
res = os.path.join(root, 'src/main/res')
defined = set()
for path in glob.glob(res + '/*/*'):
    folder = os.path.basename(os.path.dirname(path)).split('-')[0]
    text = open(path, errors='ignore').read() if path.endswith('.xml') else ''
    if folder == 'values':
        if path.endswith('public.xml') or path.endswith('ids.xml'):
            continue
        for tag, name in re.findall(r'<(string|color|dimen|bool|integer|style|attr|string-array|array|integer-array|item type="id")\s+name="([^"]+)"', text):
            kind = {'string-array': 'array', 'integer-array': 'array', 'item type="id"': 'id'}.get(tag, tag)
            defined.add((kind, name.replace('.', '_')))
        for name in re.findall(r'<item\s+name="([^"]+)"\s+type="id"', text):
            defined.add(('id', name))
    else:
        defined.add((folder, os.path.splitext(os.path.splitext(os.path.basename(path))[0])[0]))
    for name in re.findall(r'@\+id/(\w+)', text):
        defined.add(('id', name))
for kind, name in sorted(defined):
    if (kind, name) not in ids and kind in ('drawable', 'layout', 'menu', 'string', 'array', 'color', 'dimen', 'style', 'anim'):
        print('not in R.java, so aapt gives it an id that R.java may use for another: %s/%s' % (kind, name))
lines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for kind, name in sorted(defined):
    if (kind, name) in ids:
        lines.append('    <public type="%s" name="%s" id="%s"/>' % (kind, name, ids[(kind, name)]))
lines.append('</resources>')
idlines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
idlines += ['    <item type="id" name="%s"/>' % name for kind, name in sorted(defined) if kind == 'id' and (kind, name) in ids]
open(os.path.join(res, 'values/ids.xml'), 'w').write('\n'.join(idlines + ['</resources>']) + '\n')
open(os.path.join(res, 'values/public.xml'), 'w').write('\n'.join(lines) + '\n')
