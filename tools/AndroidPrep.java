// Android build steps for a plain Maven build; run as `java AndroidPrep.java MODE key=value ...`
// (Java 11+ single-file launch) from exec-maven-plugin.
//
// MODE libs  (module android-libs)
//   aars=FILE       path-separated AAR files, dependents first (dependency:build-classpath output)
//   classesOut=DIR  where every AAR's classes.jar and libs/*.jar are unzipped (this module's
//                   target/classes: the app module sees it as a reactor dependency)
//   work=DIR        res/NNN-name/ (each AAR's res, rewritten for Debian's aapt v1), assets/,
//                   rtxt/NNN-name.txt (each AAR's R.txt), libs.txt (one "resDir<TAB>package<TAB>R.txt"
//                   line per AAR, in order; "-" for none)
//   locales=a,b     optional: keep only these languages of the AARs' values-LANG* (fewer files for aapt)
// MODE app   (app module)
//   libs=FILE       libs.txt of mode libs;  manifest=  appRes=  appAssets=
//   framework=DIR   AndroidManifest.xml + resources.arsc of an android-all jar (aapt -I)
//   genOut=DIR      R.java of the app package (aapt, all resources, final ids) and of every AAR
//                   package that has an R.txt (only its own symbols, ids taken from the app's R.txt,
//                   non-final, as the Android Gradle plugin does)
//   apk=FILE        the linked resources (Robolectric's android_resource_apk)
//   testConfig=FILE com/android/tools/test_config.properties for Robolectric
//   testAars=FILE testClassesOut=DIR   test-class-path AARs not in android-libs (androidx.test:monitor
//                   from Robolectric) unzipped for surefire's additionalClasspathElements
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Holds only static steps: main fills opt from the key=value arguments, then runs libs or app,
 * which read their settings through o and share the zip, regex and file helpers below.
 */
public class AndroidPrep {
    /**
     * Option values by key, filled once by main; a key given twice keeps the later value.
     */
    static final Map<String, String> opt = new HashMap<>();

    /**
     * Reads a required option and throws naming the key when it is absent; optional keys (locales,
     * aapt, appAssets, aaptArgs, testAars) are read with getOrDefault or checked with containsKey
     * first.
     */
    static String o(String k) {
        String v = opt.get(k);
        if (v == null) throw new IllegalArgumentException("missing option " + k);
        return v;
    }

    public static void main(String[] args) throws Exception {
        // args[0] is the mode and the rest are split at the first '=', so a value may itself hold
        // '=': classesOut=a=b gives key classesOut and value a=b. An argument without '=' makes
        // indexOf return -1 and substring throw.
        for (String a : Arrays.copyOfRange(args, 1, args.length)) {
            int i = a.indexOf('=');
            opt.put(a.substring(0, i), a.substring(i + 1));
        }
        if (args[0].equals("libs")) libs();
        else if (args[0].equals("app")) app();
        else throw new IllegalArgumentException("mode libs or app");
    }

    // ---------------------------------------------------------------- libs
    static void libs() throws IOException {
        long t0 = System.currentTimeMillis();
        List<Path> aars = readList(o("aars"));
        Path work = Paths.get(o("work")), classesOut = Paths.get(o("classesOut"));
        Path stamp = work.resolve("libs.stamp"), list = work.resolve("libs.txt");
        // The stamp joins each AAR's path and modification time, the output directory and the
        // locale list, so touching, adding, removing or reordering an AAR, or changing locales,
        // forces a full rerun.
        String stampText = stampOf(aars) + "|" + classesOut + "|" + opt.getOrDefault("locales", "");
        // Skipped only when the stamp matches and both libs.txt and classesOut still exist.
        if (Files.exists(stamp) && Files.readString(stamp).equals(stampText) && Files.exists(list)
                && Files.isDirectory(classesOut)) {
            System.out.println("[android-prep] " + aars.size() + " AARs unchanged");
            return;
        }
        // Output of an earlier run is removed first, so classes or resources of an AAR that left
        // the list do not remain; rtxt is created again because Files.copy below does not create
        // parent directories.
        deleteTree(work.resolve("res")); deleteTree(work.resolve("assets")); deleteTree(work.resolve("rtxt")); deleteTree(classesOut);
        Files.createDirectories(work.resolve("rtxt"));
        // An absent or empty locales option splits into one empty string, removed next, so an
        // empty set means every language is kept.
        Set<String> locales = new HashSet<>(Arrays.asList(opt.getOrDefault("locales", "").split(",")));
        locales.remove("");
        Files.createDirectories(work); Files.createDirectories(classesOut);
        StringBuilder lines = new StringBuilder();
        // Maps each .kotlin_module path to the AAR that last wrote it, shared across all AARs so
        // extractJars can warn when a later one overwrites an earlier one.
        Map<String, String> kotlinModules = new HashMap<>();
        int n = 0, classes = 0;
        for (Path aar : aars) {
            // A three-digit counter keeps each res directory unique and in list order: the fourth
            // AAR, foo.aar, becomes 003-foo.
            String name = String.format("%03d-%s", n++, aar.getFileName().toString().replaceAll("\\.aar$", ""));
            Path resDir = work.resolve("res").resolve(name);
            // pkg stays empty and rtxt "-" when the AAR has no package attribute or no non-empty
            // R.txt; app then generates no R for that line.
            String pkg = "", rtxt = "-";
            try (ZipFile z = new ZipFile(aar.toFile())) {
                ZipEntry r = z.getEntry("R.txt");
                // getSize may be -1 when the zip does not record a size, so the copied file's size
                // is checked again before its path is recorded.
                if (r != null && r.getSize() != 0) {
                    Path t = work.resolve("rtxt").resolve(name + ".txt");
                    try (InputStream in = z.getInputStream(r)) { Files.copy(in, t); }
                    if (Files.size(t) > 0) rtxt = t.toAbsolutePath().toString();
                }
                ZipEntry m = z.getEntry("AndroidManifest.xml");
                if (m != null) {
                    // Takes the first package attribute found in the manifest text.
                    Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(read(z, m));
                    if (pm.find()) pkg = pm.group(1);
                }
                classes += extractJars(z, classesOut, aar, kotlinModules);
                extractRes(z, resDir, work.resolve("assets"), locales);
            }
            // One line per AAR, even one without res, in list order: res directory or "-" (the
            // directory exists only when extractRes wrote a res file), package, then R.txt path or
            // "-", separated by tabs.
            lines.append(Files.isDirectory(resDir) ? resDir.toAbsolutePath() : "-").append('\t').append(pkg)
                    .append('\t').append(rtxt).append('\n');
        }
        Files.writeString(list, lines);
        // Written after libs.txt, so a stamp is never newer than the list it vouches for.
        Files.writeString(stamp, stampText);
        System.out.println("[android-prep] " + aars.size() + " AARs: " + classes + " classes -> " + classesOut
                + ", res -> " + work.resolve("res") + " (" + (System.currentTimeMillis() - t0) + " ms)");
    }

    /** Unzips classes.jar and libs/*.jar; returns the number of class files. */
    static int extractJars(ZipFile aar, Path out, Path from, Map<String, String> kotlinModules) throws IOException {
        int n = 0;
        for (ZipEntry e : Collections.list(aar.entries())) {
            String name = e.getName();
            // Only classes.jar and jars under libs/ are taken; the prefix also matches deeper
            // paths such as libs/x/y.jar.
            if (!name.equals("classes.jar") && !(name.startsWith("libs/") && name.endsWith(".jar"))) continue;
            // Each inner jar is read as a stream straight from the AAR, never written to disk.
            try (ZipInputStream jar = new ZipInputStream(aar.getInputStream(e))) {
                for (ZipEntry j; (j = jar.getNextEntry()) != null; ) {
                    String jn = j.getName();
                    // Every jar has its own manifest, meaningless in a merged directory; versioned
                    // class variants are dropped so only base classes reach out.
                    if (j.isDirectory() || jn.equals("META-INF/MANIFEST.MF") || jn.startsWith("META-INF/versions/")) continue;
                    Path t = out.resolve(jn).normalize();
                    // An entry whose normalized path leaves out, such as ../x.class, is not
                    // written.
                    if (!t.startsWith(out)) continue;
                    if (jn.endsWith(".kotlin_module")) {       // Kotlin's index of top-level functions
                        String prev = kotlinModules.put(jn, from.getFileName().toString());
                        if (prev != null) System.out.println("[android-prep] WARNING " + jn + " of " + from.getFileName() + " replaces the one of " + prev);
                    }
                    if (jn.endsWith(".class")) n++;
                    Files.createDirectories(t.getParent());
                    // Copies the current entry up to its end; a file already written by an earlier
                    // jar or AAR is replaced, so list order decides which copy remains.
                    Files.copy(jar, t, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return n;
    }

    /**
     * Group 1 takes the first qualifier after the type (values-ja-rJP-v21 gives ja); group 2 the
     * language of a b+ tag (values-b+sr+Latn gives sr).
     */
    static final Pattern LANG = Pattern.compile("^[a-z]+-([a-z]{2,3})(?:-r[A-Z]{2})?(?:-.*)?$|^[a-z]+-b\\+([a-z]{2,3})(?:\\+.*)?$");

    /** values-ja, values-ja-rJP-v21, values-b+sr+Latn ... -> language, else null. */
    static String language(String dir) {
        // The whole directory name must match: values-night fails since "nig" cannot be followed
        // by "ht", values-v21 fails on digits, both giving null.
        Matcher m = LANG.matcher(dir);
        if (!m.matches()) return null;
        // Exactly one group is set, depending on which alternative matched.
        String l = m.group(1) != null ? m.group(1) : m.group(2);
        // qualifiers that look like languages but are not: ldrtl/ldltr, night, land, port, v21 ... are longer or digits
        return l.matches("[a-z]{2,3}") && !Set.of("car").contains(l) ? l : null;
    }

    static void extractRes(ZipFile aar, Path resDir, Path assets, Set<String> locales) throws IOException {
        // Macros from every values file are collected before any file is written, so a reference
        // expands whatever the entry order; a name defined twice keeps the last one read.
        Map<String, String> macros = new HashMap<>();
        // Non-greedy and DOTALL, so each definition ends at its own closing tag even when it spans
        // lines.
        Pattern macro = Pattern.compile("<macro\\b[^>]*\\bname=\"([^\"]+)\"[^>]*>(.*?)</macro>", Pattern.DOTALL);
        List<? extends ZipEntry> entries = Collections.list(aar.entries());
        for (ZipEntry e : entries)
            if (e.getName().matches("res/values[^/]*/[^/]+\\.xml")) {
                Matcher m = macro.matcher(read(aar, e));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        for (ZipEntry e : entries) {
            String n = e.getName();
            if (e.isDirectory()) continue;
            Path t;
            if (n.startsWith("res/")) {
                String[] parts = n.split("/");
                String lang = parts.length == 3 ? language(parts[1]) : null;
                // With locales=en, values-ja and drawable-ja are skipped; values, values-night and
                // every file when no locales were given are kept.
                if (!locales.isEmpty() && lang != null && !locales.contains(lang)) continue;
                t = resDir.resolve(n.substring(4)).normalize();
            }
            else if (n.startsWith("assets/")) t = assets.resolve(n.substring(7)).normalize();
            else continue;
            Files.createDirectories(t.getParent());
            String dir = t.getParent().getFileName().toString();
            // Only res XML is rewritten; assets and binary resources such as PNGs are copied byte
            // for byte.
            if (n.startsWith("res/") && n.endsWith(".xml")) {
                String s = read(aar, e);
                // Values files go through fixValues; other XML has each ="@id/ reference turned
                // into ="@+id/, which declares the id where it is used.
                s = dir.startsWith("values") ? fixValues(s) : s.replace("=\"@id/", "=\"@+id/");
                // Macros are expanded in every res XML file, after fixValues has removed the
                // definitions themselves.
                Files.writeString(t, expand(s, macros));
            } else {
                try (InputStream in = aar.getInputStream(e)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
            }
        }
    }

    /**
     * Groups: opening tag, body, closing tag; non-greedy, so each styleable is handled on its own.
     */
    static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable\\b[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
    /**
     * Captures the attr name, whether the attr closes itself or holds enum or flag children.
     */
    static final Pattern ATTR = Pattern.compile("<attr\\b[^>]*?\\bname=\"([^\"]+)\"[^>]*?(?:/>|>.*?</attr>)", Pattern.DOTALL);

    /** aapt2-only syntax in values XML that Debian's aapt (v1) rejects. */
    static String fixValues(String s) {
        // The references were already collected by extractRes, which expands them after this.
        s = s.replaceAll("(?s)<macro\\b[^>]*>.*?</macro>", "");                                // aapt2 macros
        // <id name="x"/> becomes <item type="id" name="x"/>; the required whitespace leaves tags
        // such as <ids> untouched.
        s = s.replaceAll("<id(\\s)", "<item type=\"id\"$1").replace("</id>", "</item>");      // <id name=.../>
        // Only a dimen with a single name attribute and a body of digits and dots, with optional %
        // or %p, changes: <dimen name="a">50%</dimen> becomes a fraction item, and so does 0.5,
        // while 12dp stays.
        s = s.replaceAll("<dimen(\\s+name=\"[^\"]+\")>\\s*([0-9.]+%p?)\\s*</dimen>",         // fraction dimens
                "<item type=\"dimen\" format=\"fraction\"$1>$2</item>");
        Matcher m = STYLEABLE.matcher(s);                                                        // duplicate attrs
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // seen is per styleable: attrs a, b, a become a, b, but the same attr in two
            // styleables stays in both.
            Set<String> seen = new HashSet<>();
            Matcher a = ATTR.matcher(m.group(2));
            StringBuilder body = new StringBuilder();
            while (a.find()) a.appendReplacement(body, Matcher.quoteReplacement(seen.add(a.group(1)) ? a.group(0) : ""));
            a.appendTail(body);
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + body + m.group(3)));
        }
        m.appendTail(sb);
        s = sb.toString();
        // format="..." on a framework attr: "Attribute android:x has already been defined"
        s = s.replaceAll("(<attr\\b[^>]*?)\\s+format=\"[^\"]*\"([^>]*?\\bname=\"android:)", "$1$2");
        s = s.replaceAll("(<attr\\b[^>]*?\\bname=\"android:[^\"]*\")\\s+format=\"[^\"]*\"", "$1");
        return s;
    }

    static String expand(String s, Map<String, String> macros) {
        // With no macros anywhere in the AAR the text is returned as is, @macro/ references
        // included.
        if (macros.isEmpty()) return s;
        Pattern ref = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        // Up to ten passes resolve macros whose values refer to other macros (a gives @macro/b, b
        // gives text: two passes); an undefined name is left as written and keeps the loop going
        // until the ten passes end.
        for (int i = 0; i < 10 && ref.matcher(s).find(); i++) {
            Matcher m = ref.matcher(s);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group(0))));
            m.appendTail(sb);
            s = sb.toString();
        }
        return s;
    }

    // ---------------------------------------------------------------- app
    static void app() throws Exception {
        if (opt.containsKey("testAars")) {
            Path out = Paths.get(o("testClassesOut"));
            deleteTree(out); Files.createDirectories(out);
            List<Path> testOnly = readList(o("testAars"));
            // aars.txt is looked for beside the libs file; AARs listed there were already unzipped
            // by mode libs, so only the rest go to testClassesOut. Paths must be spelt the same in
            // both lists to be removed, and a missing aars.txt removes nothing.
            testOnly.removeAll(readList(Paths.get(o("libs")).resolveSibling("aars.txt").toString()));   // already in android-libs
            for (Path aar : testOnly)
                try (ZipFile z = new ZipFile(aar.toFile())) { extractJars(z, out, aar, new HashMap<>()); }
        }
        Path work = Paths.get(o("work"));
        Files.createDirectories(work);
        List<String> resDirs = new ArrayList<>();
        Map<String, List<Path>> libSymbols = new LinkedHashMap<>();     // package -> R.txt files
        Path libs = Paths.get(o("libs"));
        for (String line : Files.readAllLines(libs)) {
            // The -1 limit keeps empty fields, so f[1] is "" for an AAR without a package.
            String[] f = line.split("\t", -1);
            if (!f[0].equals("-")) resDirs.add(f[0]);
            // AARs sharing a package collect their R.txt files under one key in list order;
            // LinkedHashMap keeps packages in the order first seen.
            if (!f[1].isEmpty() && !f[2].equals("-")) libSymbols.computeIfAbsent(f[1], k -> new ArrayList<>()).add(Paths.get(f[2]));
        }
        // The merged AAR assets lie beside libs.txt in the libs work directory.
        Path libAssets = libs.getParent().resolve("assets");
        Path gen = Paths.get(o("genOut")), apk = Paths.get(o("apk"));
        // gen is cleared so the R.java of a package no longer present does not remain.
        deleteTree(gen); Files.createDirectories(gen); Files.createDirectories(apk.getParent());
        Path manifest = Paths.get(o("manifest"));
        String appPackage = manifestPackage(manifest);
        // aapt writes the app's own R.java, and writeLibraryR would replace it at the same path.
        libSymbols.remove(appPackage);
        // -m writes R.java under package directories in -J, and --output-text-symbols writes the
        // R.txt that writeLibraryR reads from work; the executable defaults to aapt on the PATH.
        List<String> cmd = new ArrayList<>(List.of(opt.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
                "--auto-add-overlay", "--no-version-vectors", "-M", manifest.toString(),
                "-I", frameworkApk(Paths.get(o("framework")), work).toString(), "-J", gen.toString(), "-F", apk.toString(),
                "--output-text-symbols", work.toString()));
        Path appRes = Paths.get(o("appRes"));
        // -S order matters for aapt v1, where the first match takes precedence: app res first
        // beats the AARs', and an earlier AAR beats a later one; --auto-add-overlay lets later
        // directories add resources the earlier ones lack.
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        Path assets = work.resolve("assets");                 // aapt v1 takes one -A: merge
        deleteTree(assets);
        if (Files.isDirectory(libAssets)) copyTree(libAssets, assets);
        Path appAssets = Paths.get(opt.getOrDefault("appAssets", "src/main/assets"));
        // App assets are copied after the AARs', so a file of the same name from the app replaces
        // theirs.
        if (Files.isDirectory(appAssets)) copyTree(appAssets, assets);
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // Extra arguments are split on whitespace only, with no quoting.
        if (opt.containsKey("aaptArgs")) cmd.addAll(Arrays.asList(o("aaptArgs").trim().split("\\s+")));
        // Written before the run; the failure message below points to this file.
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        long t0 = System.currentTimeMillis();
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output and errors are merged and read to the end before waitFor, so aapt cannot stall on
        // a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        // Any "error:" in the output fails the step even when the exit code is 0; System.exit
        // stops the whole JVM.
        if (rc != 0 || out.contains("error:")) {
            System.err.println(out);
            System.err.println("aapt failed (exit " + rc + "); command in " + work.resolve("aapt-command.txt"));
            System.exit(1);
        }
        long t1 = System.currentTimeMillis();
        // R.txt comes from --output-text-symbols and holds the final ids of all resources.
        int fields = writeLibraryR(work.resolve("R.txt"), libSymbols, gen);
        System.out.println("[android-prep] aapt: app res + " + resDirs.size() + " AAR res dirs (" + (t1 - t0)
                + " ms); R for " + appPackage + " + " + libSymbols.size() + " AAR packages (" + fields + " fields)");
        // Robolectric reads the manifest, the linked resources and the package name from these
        // properties.
        Path tc = Paths.get(o("testConfig"));
        Files.createDirectories(tc.getParent());
        Properties props = new Properties();
        props.setProperty("android_merged_manifest", manifest.toAbsolutePath().toString());
        props.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
        props.setProperty("android_custom_package", appPackage);
        try (Writer w = Files.newBufferedWriter(tc)) { props.store(w, "written by AndroidPrep"); }
    }

    /** R.java per AAR package: the symbols of its R.txt with the ids aapt gave them in the app. */
    static int writeLibraryR(Path appRtxt, Map<String, List<Path>> libSymbols, Path gen) throws IOException {
        Map<String, String> ids = new HashMap<>();               // "type name" -> value
        // R.txt lines are "int type name value"; the limit of 4 keeps an array value whole, e.g.
        // "int[] styleable Foo { 0x7f010001, 0x7f010002 }" gives "{ 0x7f010001, 0x7f010002 }".
        for (String l : Files.readAllLines(appRtxt)) {
            String[] f = l.split(" ", 4);
            if (f.length == 4) ids.put(f[1] + " " + f[2], f[3]);
        }
        int fields = 0;
        for (Map.Entry<String, List<Path>> e : libSymbols.entrySet()) {
            // TreeMap sorts the nested classes by type name, so the source is the same on every
            // run.
            Map<String, StringBuilder> types = new TreeMap<>();
            // Per package: a symbol listed in two R.txt files of one package is declared once.
            Set<String> seen = new HashSet<>();
            for (Path rtxt : e.getValue())
                for (String l : Files.readAllLines(rtxt)) {
                    String[] f = l.split(" ", 4);
                    // Lines with fewer than three fields are skipped.
                    if (f.length < 3 || !seen.add(f[1] + " " + f[2])) continue;
                    String v = ids.get(f[1] + " " + f[2]);
                    if (v == null) continue;                      // not in the app's table (dropped resource)
                    // The value is pasted as written, so "{ ... }" becomes an array initializer
                    // for int[] and a hex number for int.
                    String decl = f[0].equals("int[]") ? "public static int[] " + f[2] + " = " + v + ";"
                            : "public static int " + f[2] + " = " + v + ";";
                    types.computeIfAbsent(f[1], k -> new StringBuilder()).append("    ").append(decl).append('\n');
                    fields++;
                }
            StringBuilder src = new StringBuilder("/* generated by AndroidPrep from R.txt */\npackage " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : types.entrySet())
                src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
            src.append("}\n");
            // The package name maps to directories, e.g. a.b gives a/b/R.java.
            Path out = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, src);
        }
        return fields;
    }

    /** AndroidManifest.xml + resources.arsc unpacked from an android-all jar, zipped for aapt -I. */
    static Path frameworkApk(Path dir, Path work) throws IOException {
        if (Files.isRegularFile(dir)) return dir;                // an APK as is (Debian's framework-res.apk)
        Path apk = work.resolve("framework.apk");
        Path arsc = dir.resolve("resources.arsc");
        // Reused while at least as new as resources.arsc; a change to AndroidManifest.xml alone
        // does not rebuild it.
        if (Files.exists(apk) && Files.getLastModifiedTime(apk).compareTo(Files.getLastModifiedTime(arsc)) >= 0) return apk;
        // newOutputStream truncates an older framework.apk before the two entries are written.
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(apk))) {
            for (String n : List.of("AndroidManifest.xml", "resources.arsc")) {
                z.putNextEntry(new ZipEntry(n));
                Files.copy(dir.resolve(n), z);
                z.closeEntry();
            }
        }
        return apk;
    }

    // ---------------------------------------------------------------- util
    static List<Path> readList(String file) throws IOException {
        List<Path> r = new ArrayList<>();
        Path f = Paths.get(file);
        if (!Files.exists(f)) return r;
        // The file holds one path-separator-joined list (':' on Unix); blank entries and any not
        // ending in .aar are dropped, so "a.jar:b.aar" gives [b.aar]; a missing file gives an
        // empty list.
        for (String s : Files.readString(f).trim().split(File.pathSeparator))
            if (!s.isBlank() && s.trim().endsWith(".aar")) r.add(Paths.get(s.trim()));
        return r;
    }

    static String stampOf(List<Path> l) throws IOException {
        StringBuilder sb = new StringBuilder();
        // One "path@millis;" per file, e.g. /x/a.aar@1234;; a missing file throws.
        for (Path p : l) sb.append(p).append('@').append(Files.getLastModifiedTime(p).toMillis()).append(';');
        return sb.toString();
    }

    static String manifestPackage(Path m) throws IOException {
        // The first package attribute anywhere in the file is taken; none throws.
        Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(m));
        if (!pm.find()) throw new IllegalStateException("no package= in " + m);
        return pm.group(1);
    }

    static String read(ZipFile z, ZipEntry e) throws IOException {
        // The entry is decoded as UTF-8.
        try (InputStream in = z.getInputStream(e)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (var s = Files.walk(from)) {
            // Files.walk visits a directory before its contents, so each directory exists before
            // its files are copied; files already in to are replaced, others there are kept.
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) {
            // A child path sorts after its parent, so reverse order deletes contents before each
            // directory.
            s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
        }
    }
}
