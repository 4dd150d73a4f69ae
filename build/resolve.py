#!/usr/bin/env python3
"""Resolves the app's dependencies the way Gradle would and writes them, flat, into pom.xml.

Plain Maven can't resolve Google's POMs (see README): this walks the POMs itself. Highest version wins;
an exact range becomes its version; each POM's dependencyManagement (and imported BOMs) act as minimum
versions; PINS force versions. Each artifact's type comes from its POM's <packaging>. Kotlin-multiplatform
umbrella artifacts (no jar of their own) are skipped, their platform artifact is kept.
Run: python3 build/resolve.py   (rewrites the block between the DEPENDENCIES markers of pom.xml)
"""
import json, os, re, sys, urllib.request
import xml.etree.ElementTree as ET

REPO = 'https://repo.maven.apache.org/maven2'
CACHE = os.path.expanduser('~/.m2/repository')

MAIN = [
    'androidx.compose:compose-bom:2024.12.01@bom',
    'androidx.compose.foundation:foundation:1.7.6',
    'androidx.compose.ui:ui:1.7.6',
    'androidx.compose.animation:animation:1.7.6',
    'androidx.compose.material3:material3:1.3.1',
    'androidx.compose.material:material-icons-extended:1.7.6',
    'androidx.activity:activity-compose:1.9.3',
    'androidx.navigation:navigation-compose:2.8.5',
    'androidx.lifecycle:lifecycle-runtime-compose:2.8.7',
    'androidx.core:core-ktx:1.13.1',
    'androidx.work:work-runtime-ktx:2.9.1',
    'androidx.media3:media3-exoplayer:1.5.1',
    'io.coil-kt:coil-compose:2.7.0',
    'io.coil-kt.coil3:coil-compose:3.0.4',
    'io.coil-kt.coil3:coil-network-okhttp:3.0.4',
    'io.coil-kt.coil3:coil-svg:3.0.4',
    'io.coil-kt.coil3:coil-gif:3.0.4',
    'org.jetbrains.compose.components:components-resources:1.7.3',
    'org.jetbrains.kotlinx:kotlinx-serialization-json:1.9.0',
    'org.jetbrains.kotlinx:kotlinx-coroutines-android:1.9.0',
    'org.jetbrains.kotlin:kotlin-stdlib:2.2.20',
    'com.squareup.okhttp3:okhttp:4.12.0',
    'com.google.zxing:core:3.5.4',
    'com.google.firebase:firebase-messaging:24.1.0',
]
TEST = [
    'junit:junit:4.13.2',
    'org.robolectric:robolectric:4.18.1',
    'androidx.compose.ui:ui-test-junit4:1.7.6',
    'androidx.compose.ui:ui-test-manifest:1.7.6',
    'androidx.work:work-testing:2.9.1',
    'com.squareup.okhttp3:mockwebserver:4.12.0',
    'com.squareup.okhttp3:okhttp-tls:4.12.0',
]
PINS = {
    'org.robolectric:nativeruntime-dist-compat': '1.0.19',
}
SKIP = {'org.robolectric:android-all-instrumented', 'org.robolectric:android-all'}

def vkey(v):
    parts = re.split(r'[.\-]', v)
    out = []
    for p in parts:
        if p.isdigit():
            out.append((2, int(p), ''))
        else:
            m = re.match(r'([a-zA-Z]+)(\d*)', p)
            q = (m.group(1) if m else p).lower()
            rank = {'alpha': -4, 'a': -4, 'beta': -3, 'b': -3, 'rc': -2, 'cr': -2, 'm': -5, 'dev': -6, 'snapshot': -1}.get(q, 0)
            out.append((rank, int(m.group(2)) if m and m.group(2) else 0, q))
    while out and out[-1][0] == 2 and out[-1][1] == 0:
        out.pop()
    return [(1 if r == 2 else 0, r, n, q) for r, n, q in out]

def vmax(a, b):
    if a is None: return b
    if b is None: return a
    return a if vkey(a) >= vkey(b) else b

def fetch(g, a, v, ext):
    rel = f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}.{ext}"
    path = os.path.join(CACHE, rel)
    if not os.path.exists(path):
        try:
            data = urllib.request.urlopen(f'{REPO}/{rel}', timeout=60).read()
        except Exception:
            return None
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'wb') as f:
            f.write(data)
    return path

NS = re.compile(r'\{.*?\}')
poms = {}
floor = {}  # every dependencyManagement version seen: a minimum

def parse_pom(g, a, v):
    key = (g, a, v)
    if key in poms:
        return poms[key]
    path = fetch(g, a, v, 'pom')
    if path is None:
        sys.exit(f'no pom for {g}:{a}:{v}')
    root = ET.parse(path).getroot()
    for el in root.iter():
        el.tag = NS.sub('', el.tag)
    props, mgmt = {}, {}
    parent = root.find('parent')
    if parent is not None:
        pp = parse_pom(parent.findtext('groupId'), parent.findtext('artifactId'), parent.findtext('version'))
        props.update(pp['props']); mgmt.update(pp['mgmt'])
    props.update({'project.version': v, 'project.groupId': g, 'pom.version': v, 'version': v})
    pe = root.find('properties')
    if pe is not None:
        for p in pe:
            props[p.tag] = (p.text or '').strip()
    def sub(s):
        for _ in range(5):
            s = re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s or '')
        return s.strip()
    dm = root.find('dependencyManagement/dependencies')
    if dm is not None:
        for d in dm.findall('dependency'):
            dg, da, dv = sub(d.findtext('groupId')), sub(d.findtext('artifactId')), version_of(sub(d.findtext('version')))
            if d.findtext('scope') == 'import':
                mgmt.update(parse_pom(dg, da, dv)['mgmt'])
            elif dv:
                mgmt[f'{dg}:{da}'] = vmax(mgmt.get(f'{dg}:{da}'), dv)
    deps = []
    de = root.find('dependencies')
    if de is not None:
        for d in de.findall('dependency'):
            scope = d.findtext('scope') or 'compile'
            if scope not in ('compile', 'runtime') or (d.findtext('optional') or '').strip() == 'true':
                continue
            dg, da = sub(d.findtext('groupId')), sub(d.findtext('artifactId'))
            dv = version_of(sub(d.findtext('version'))) or mgmt.get(f'{dg}:{da}')
            deps.append((dg, da, dv))
    for k, mv in mgmt.items():
        floor[k] = vmax(floor.get(k), mv)
    info = {'packaging': sub(root.findtext('packaging')) or 'jar', 'props': props, 'mgmt': mgmt, 'deps': deps}
    poms[key] = info
    return info

variants_of = {}
files = {}  # an Android variant's own files (none: it only points at androidx)

def module_deps(g, a, v):
    """From Gradle module metadata: ('redirect', [gav]) for a multiplatform umbrella whose Android (else JVM)
    artifact lives elsewhere, ('local', deps) for an Android variant published here, else None."""
    key = (g, a, v)
    if key not in variants_of:
        variants_of[key] = None
        path = fetch(g, a, v, 'module')
        if path:
            variants = json.load(open(path)).get('variants', [])
            for want in ('androidJvm', 'jvm'):
                for var in variants:
                    attrs, at = var.get('attributes', {}), var.get('available-at')
                    if attrs.get('org.jetbrains.kotlin.platform.type') != want or attrs.get('org.gradle.usage') != 'java-runtime' \
                            or attrs.get('com.android.build.api.attributes.BuildTypeAttr', 'release') != 'release':
                        continue
                    if at:
                        variants_of[key] = ('redirect', [(at['group'], at['module'], at['version'])])
                    else:
                        files[key] = [f['url'] for f in var.get('files', [])]
                        variants_of[key] = ('local', [(d['group'], d['module'], version_of(d.get('version', {}).get('requires')
                                            or d.get('version', {}).get('strictly'))) for d in var.get('dependencies', [])])
                    break
                if variants_of[key]:
                    break
    return variants_of[key]

def platform(g, a, v):
    m = module_deps(g, a, v)
    return m[1][0] if m and m[0] == 'redirect' else None

def deps_of(g, a, v):
    m = module_deps(g, a, v)
    return m[1] if m else parse_pom(g, a, v)['deps']

def version_of(spec):
    if not spec:
        return None
    m = re.match(r'^\[([^,\]]+)\]$', spec)
    if m:
        return m.group(1)
    m = re.match(r'^[\[(]([^,]*),', spec)
    if m:
        return m.group(1) or None
    return spec

def resolve(roots):
    chosen = dict(PINS)
    for r in roots:
        gav, _, kind = r.partition('@')
        g, a, v = gav.split(':')
        chosen[f'{g}:{a}'] = vmax(chosen.get(f'{g}:{a}'), v)
        if kind == 'bom':
            parse_pom(g, a, v)
    while True:
        requested = dict(chosen)
        def step(ga):
            g, a = ga.split(':')
            v = vmax(vmax(chosen.get(ga), requested.get(ga)), floor.get(ga))
            if not v:
                return []
            parse_pom(g, a, v)
            nxt = [(f'{dg}:{da}', dv) for dg, da, dv in deps_of(g, a, v) if f'{dg}:{da}' not in SKIP]
            for k, dv in nxt:
                requested[k] = vmax(vmax(requested.get(k), dv), floor.get(k))
            return [k for k, _ in nxt]
        seen = walk([r.partition('@')[0].rsplit(':', 1)[0] for r in roots], step)
        # constraints apply only to artifacts in the graph
        for ga in seen:
            g, a = ga.split(':')
            if ga not in chosen:
                continue
            for k, mv in parse_pom(g, a, chosen[ga])['mgmt'].items():
                if k in requested:
                    requested[k] = vmax(requested[k], mv)
        requested.update(PINS)
        if requested == chosen:
            return chosen, seen
        chosen = {k: v for k, v in requested.items() if v}

def walk(stack, step):
    """The artifacts reached from [stack], depth first, SKIP left out; step(ga) names the next ones."""
    seen = set()
    while stack:
        ga = stack.pop()
        if ga in seen or ga in SKIP:
            continue
        seen.add(ga)
        stack += step(ga)
    return seen

def closure(roots, chosen):
    return walk([r.partition('@')[0].rsplit(':', 1)[0] for r in roots if not r.endswith('@bom')],
                lambda ga: [f'{dg}:{da}' for dg, da, _ in deps_of(*ga.split(':'), chosen[ga])])

def main():
    chosen, _ = resolve(MAIN + TEST)
    main_set = closure(MAIN, chosen)
    all_set = closure(MAIN + TEST, chosen)
    lines = []
    for ga in sorted(all_set):
        g, a = ga.split(':')
        v = chosen[ga]
        info = parse_pom(g, a, v)
        pk = info['packaging']
        if pk == 'pom' or platform(g, a, v) or files.get((g, a, v)) == []:
            continue
        typ = 'aar' if pk == 'aar' else 'jar'
        if typ == 'jar' and fetch(g, a, v, 'jar') is None:
            if fetch(g, a, v, 'aar') is not None:
                typ = 'aar'
            else:
                continue  # multiplatform umbrella: its platform artifact is in the list
        scope = '' if ga in main_set else '<scope>test</scope>'
        lines.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                     f'<type>{typ}</type>{scope}<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                     f'</exclusion></exclusions></dependency>')
    pom = open('pom.xml').read()
    start, end = '<!-- DEPENDENCIES (build/resolve.py) -->', '<!-- /DEPENDENCIES -->'
    i, j = pom.index(start) + len(start), pom.index(end)
    open('pom.xml', 'w').write(pom[:i] + '\n' + '\n'.join(lines) + '\n    ' + pom[j:])
    print(f'{len(lines)} dependencies')

if __name__ == '__main__':
    main()
