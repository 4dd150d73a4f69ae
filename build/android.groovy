// Runs in `initialize` (gmavenplus): what the Android Gradle plugin would do for this Maven build.
// 1. Unpacks each resolved AAR under target/aar/ and puts its classes.jar (and libs/*.jar) on the classpath.
// 2. Copies src/main/java and stubs/main, less the paths in build/exclude.txt, to target/src-main.
// 3. Runs Debian's aapt once over the app's and every AAR's res: R sources into target/src-main,
//    target/resources.ap_ for Robolectric.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def aarRoot = new File(target, 'aar')
new File(target, 'tmp').mkdirs()

def unzip = { File zip, File dir ->
    def zf = new java.util.zip.ZipFile(zip)
    zf.entries().each { e ->
        def out = new File(dir, e.name)
        if (e.isDirectory()) { out.mkdirs(); return }
        out.parentFile.mkdirs()
        out.withOutputStream { os -> zf.getInputStream(e).withStream { os << it } }
    }
    zf.close()
}

// ---- 1. AARs ----
def classpathHandler = { String type ->
    def h = new DefaultArtifactHandler(type)
    h.addedToClasspath = true
    h.extension = 'jar'
    h.language = 'java'
    h
}
def libraries = []   // unpacked AAR folders, in dependency order
def extra = new LinkedHashSet()
def added = new LinkedHashSet(project.artifacts)
project.artifacts.each { a ->
    if (a.type != 'aar') return
    def dir = new File(aarRoot, "${a.groupId}_${a.artifactId}_${a.version}")
    if (!new File(dir, '.done').exists()) {
        dir.deleteDir()
        unzip(a.file, dir)
        // aapt v1 takes no <id name="x"/> in values
        if (new File(dir, 'res').isDirectory()) new File(dir, 'res').eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                def t = f.text
                def u = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
                         .replaceAll(/<id name="([^"]+)"\s*>\s*<\/id>/, '<item name="$1" type="id"/>')
                if (t != u) f.text = u
            }
        }
        def jar = new File(dir, 'classes.jar')
        if (!jar.exists()) {
            new java.util.zip.ZipOutputStream(new FileOutputStream(jar)).close()
        }
        new File(dir, '.done').text = ''
    }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = classpathHandler('aar')
    def libs = new File(dir, 'libs')
    if (libs.isDirectory()) {
        libs.eachFileMatch(~/.*\.jar/) { j ->
            def la = new DefaultArtifact(a.groupId, a.artifactId + '-' + j.name.replace('.jar', ''), a.version, a.scope, 'jar', null, classpathHandler('jar'))
            la.file = j
            added << la
        }
    }
    if (new File(dir, 'res').isDirectory()) {
        libraries << dir
        def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null }
        if (pkg) extra << pkg
    }
}
project.resolvedArtifacts = added

// ---- 2. Sources less the exclude list ----
def gen = new File(project.properties['gen.main'])
def excluded = new File(base, 'build/exclude.txt').readLines()*.trim().findAll { it && !it.startsWith('#') }
gen.deleteDir()
gen.mkdirs()
def copyTree = { File from, boolean filter ->
    if (!from.isDirectory()) return
    def rootLen = from.path.length() + 1
    from.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        def rel = f.path.substring(rootLen)
        if (filter && excluded.any { rel == it || (it.endsWith('/') && rel.startsWith(it)) }) return
        def out = new File(gen, rel)
        out.parentFile.mkdirs()
        java.nio.file.Files.copy(f.toPath(), out.toPath(), java.nio.file.StandardCopyOption.COPY_ATTRIBUTES)
    }
}
copyTree(new File(base, 'src/main/java'), true)
copyTree(new File(base, 'stubs/main'), false)

// ---- 3. aapt ----
def run = { List cmd ->
    def p = cmd.collect { it.toString() }.execute()
    def err = new StringBuffer()
    p.consumeProcessErrorStream(err)
    def out = p.inputStream.text
    if (p.waitFor() != 0) throw new RuntimeException("${cmd.join(' ')} failed:\n$out\n$err")
}
// android:lStar (API 31) is newer than Debian's framework-res: a tiny 'android' package declares it.
def lstar = new File(target, 'lstar/lstar.apk')
if (!lstar.exists()) {
    def d = new File(target, 'lstar')
    new File(d, 'res/values').mkdirs()
    new File(d, 'AndroidManifest.xml').text = '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n'
    new File(d, 'res/values/public.xml').text = '<resources>\n  <attr name="lStar" format="float"/>\n  <public type="attr" name="lStar" id="0x01010647"/>\n</resources>\n'
    run(['aapt', 'package', '-f', '-x', '-M', new File(d, 'AndroidManifest.xml'), '-S', new File(d, 'res'), '-F', lstar])
}
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', new File(base, 'src/main/AndroidManifest.xml'),
           '-I', project.properties['framework.res'], '-I', lstar,
           '-J', gen, '-F', new File(target, 'resources.ap_')]
if (new File(base, 'src/main/res').isDirectory()) cmd += ['-S', new File(base, 'src/main/res')]
libraries.each { cmd += ['-S', new File(it, 'res')] }
if (extra) cmd += ['--extra-packages', extra.join(':')]
run(cmd)
