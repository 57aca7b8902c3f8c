/*
 * Build step of pom.xml (run as a single-file program, no compile step): does the part of the Android
 * build that Maven has no plugin for here.
 *  - unpacks each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into target/test-classes),
 *    and its res/ into target/android/res/, rewritten where Debian's aapt v1 rejects newer syntax;
 *  - unpacks the apklib's Java sources into target/generated-sources/apklib and its res/ beside the AARs';
 *  - runs aapt on src/main/res, the libraries' res and src/main/assets: R.java for the app (copied into every
 *    library package) and target/android/resources.ap_, which Robolectric reads through test_config.properties;
 *  - makes with keytool the stand-in servers' key (target/stubs/keystore.p12) and the trust store holding its certificate.
 * Arguments: the framework-res.apk to link against, the build directory.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class PrepareAndroid {
    /**
     * The build directory from args[1]. main sets it before any helper runs, because paths() and
     * makeStubKeys() resolve against it.
     */
    static Path TARGET;
    /**
     * target/android: the AAR lists are read from here, and res/, res-dirs.txt and resources.ap_
     * are written here.
     */
    static Path ANDROID;
    /**
     * These names go into the certificate's subject alternative names, so a TLS hostname check
     * passes for each host WeatherServers answers for.
     */
    static final String[] STUB_HOSTS = {"dmi.dk", "www.dmi.dk", "servlet.dmi.dk", "aa052wdd2oxt4w195.api.met.no",
            "secure.geonames.org", "geocode.search.hereapi.com", "revgeocode.search.hereapi.com", "localhost"};

    /**
     * The order matters. AARs are unpacked before apklibs so that the counter n runs on across
     * both, giving each library a unique, ordered resource folder. aapt needs every resource
     * folder, and the library copies of R.java need aapt's output.
     */
    public static void main(String[] args) throws Exception {
        TARGET = Paths.get(args[1]);
        ANDROID = TARGET.resolve("android");
        List<String> aars = paths("aars.txt");
        List<String> testAars = paths("test-aars.txt");
        // An AAR on both lists is unpacked once, into target/classes with its resources, and not
        // again into test-classes.
        testAars.removeAll(aars);
        List<Path> resDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        Path resRoot = ANDROID.resolve("res");
        // Clears folders left by the last build, so a library dropped or renamed since then leaves
        // no stale resources behind.
        deleteTree(resRoot);
        int n = 0;
        for (String aar : aars) {
            // With post-increment, the third AAR, "core-1.2.aar", gets the folder "02-core-1.2".
            Path dir = resRoot.resolve(String.format("%02d-%s", n++, Paths.get(aar).getFileName().toString().replace(".aar", "")));
            unpackAar(Paths.get(aar), TARGET.resolve("classes"), dir, packages);
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
        }
        // Test AARs pass null for resDir and packages, so only their jars are unpacked and their
        // resources and packages are never linked.
        for (String aar : testAars) unpackAar(Paths.get(aar), TARGET.resolve("test-classes"), null, null);
        Path apklibSrc = TARGET.resolve("generated-sources/apklib");
        for (String apklib : paths("apklibs.txt")) {
            Path dir = resRoot.resolve(String.format("%02d-%s", n++, Paths.get(apklib).getFileName().toString().replace(".apklib", "")));
            try (ZipFile zip = new ZipFile(apklib)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.isDirectory()) continue;
                    // "src/" is stripped, so "src/com/x/A.java" lands at
                    // generated-sources/apklib/com/x/A.java.
                    if (e.getName().startsWith("src/")) copy(zip, e, apklibSrc.resolve(e.getName().substring(4)));
                    else if (e.getName().startsWith("res/")) copy(zip, e, dir.resolve(e.getName()));
                    else if (e.getName().equals("AndroidManifest.xml")) packages.add(manifestPackage(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8)));
                }
            }
            resDirs.add(dir.resolve("res"));
        }
        Files.write(ANDROID.resolve("res-dirs.txt"), resDirs.stream().map(Path::toString).toList());

        Path rDir = TARGET.resolve("generated-sources/r");
        deleteTree(rDir);
        Files.createDirectories(rDir);
        // aapt is given args[0] as the framework to link against. -m writes R.java under package
        // folders inside -J, and --auto-add-overlay lets later -S folders add new resources
        // instead of only overriding existing ones. aapt lets the leftmost -S folder take
        // precedence, so src/main/res wins over every library.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", args[0], "-S", "src/main/res"));
        for (Path res : resDirs) cmd.addAll(List.of("-S", res.toString()));
        if (Files.isDirectory(Paths.get("src/main/assets"))) cmd.addAll(List.of("-A", "src/main/assets"));
        cmd.addAll(List.of("-J", rDir.toString(), "-F", ANDROID.resolve("resources.ap_").toString()));
        run(cmd);
        // aapt writes R only for the app's package. Each library package gets a copy with just the
        // package line changed, so library classes that refer to their own R see the same merged
        // ids.
        Path appR = rDir.resolve("dmi/byvejr/vejret/R.java");
        String r = Files.readString(appR);
        for (String pkg : packages) {
            // The app package is skipped because aapt already wrote its R.java. A manifest without
            // a package attribute also maps to this package, so it gets no copy.
            if (pkg.equals("dmi.byvejr.vejret")) continue;
            Path out = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, r.replaceFirst("package dmi\\.byvejr\\.vejret;", "package " + pkg + ";"));
        }
        Path config = TARGET.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The paths are written absolute so they do not depend on the working directory of whoever
        // reads the file.
        Files.writeString(config, "android_resource_apk=" + ANDROID.resolve("resources.ap_").toAbsolutePath()
                + "\nandroid_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_custom_package=dmi.byvejr.vejret\n");
        // Runs last and does nothing when the key store already exists, so the key and its trust
        // store stay paired across builds.
        makeStubKeys();
    }

    /**
     * Reads a list of paths joined by the platform's path separator. A missing or blank file gives
     * an empty list. The list is mutable because main calls removeAll on it.
     */
    static List<String> paths(String file) throws IOException {
        Path p = ANDROID.resolve(file);
        if (!Files.exists(p)) return new ArrayList<>();
        String s = Files.readString(p).trim();
        return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split(File.pathSeparator)));
    }

    /**
     * A null resDir means only the jars are taken. packages is touched only when resDir is not
     * null, so it may be null then too.
     */
    static void unpackAar(Path aar, Path classes, Path resDir, Set<String> packages) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                // All jars share one classes folder, so a later entry with the same name
                // overwrites an earlier one.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    unpackJar(zip.getInputStream(e), classes);
                } else if (resDir != null && name.startsWith("res/") && !e.isDirectory() && !newerThanAapt(name)) {
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    if (name.startsWith("res/values") && name.endsWith(".xml")) data = rewriteValues(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    write(resDir.resolve(name), data);
                } else if (resDir != null && name.equals("AndroidManifest.xml")) {
                    packages.add(manifestPackage(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8)));
                } else if (resDir != null && name.equals("R.txt")) {
                    // an @id/x used in a layout before any @+id/x: declare every id of the library
                    StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
                    for (String line : new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                        String[] f = line.trim().split(" ");
                        // A line such as "int id toolbar 0x7f0a0012" splits into four fields and
                        // becomes <item type="id" name="toolbar"/>. Other resource types and id
                        // arrays are skipped.
                        if (f.length == 4 && f[0].equals("int") && f[1].equals("id")) ids.append("<item type=\"id\" name=\"").append(f[2]).append("\"/>\n");
                    }
                    // This file lives inside the library's own res/values, so aapt reads it like
                    // any other values file. It is not passed through rewriteValues.
                    write(resDir.resolve("res/values/prepare_ids.xml"), (ids + "</resources>\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    /** resource folders qualified for API 30 and up are unknown to aapt v1 */
    static boolean newerThanAapt(String name) {
        // For example, "res/values-v31/values.xml" and "res/values-night-v30/x.xml" match and are
        // dropped, while "res/drawable-v21/x.xml" is kept.
        Matcher m = Pattern.compile("^res/[^/]*-v(\\d+)[-/]").matcher(name);
        return m.find() && Integer.parseInt(m.group(1)) >= 30;
    }

    /**
     * Turns <id name="x"/> and an empty <id> element into <item type="id">. It removes the format
     * from attributes declared under the android: prefix, in either attribute order. A dimen given
     * in percent becomes a fraction item: <dimen name="w">50%</dimen> becomes <item type="dimen"
     * name="w" format="fraction">50%</item>.
     */
    static String rewriteValues(String xml) {
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        xml = xml.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
        xml = xml.replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1");
        xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\" format=\"fraction\">$2</item>");
        return xml;
    }

    static String manifestPackage(String manifest) {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        // Takes the first package attribute and falls back to the app's package, which main then
        // skips.
        return m.find() ? m.group(1) : "dmi.byvejr.vejret";
    }

    static void unpackJar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // META-INF entries are skipped, so no jar's manifest or service files land in the
            // classes folder.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            write(classes.resolve(e.getName()), jar.readAllBytes());
        }
    }

    static void copy(ZipFile zip, ZipEntry e, Path to) throws IOException {
        write(to, zip.getInputStream(e).readAllBytes());
    }

    static void write(Path to, byte[] data) throws IOException {
        Files.createDirectories(to.getParent());
        Files.write(to, data);
    }

    static void makeStubKeys() throws Exception {
        Path dir = TARGET.resolve("stubs");
        Path keystore = dir.resolve("keystore.p12");
        if (Files.exists(keystore)) return;
        Files.createDirectories(dir);
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : STUB_HOSTS) san.append(san.length() > 4 ? ",dns:" : "dns:").append(host);
        run(List.of(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-in servers", "-ext", san.toString(), "-keystore", keystore.toString(),
                "-storetype", "PKCS12", "-storepass", "changeit"));
        run(List.of(keytool, "-exportcert", "-alias", "stub", "-keystore", keystore.toString(), "-storepass", "changeit",
                "-file", dir.resolve("stub.cer").toString()));
        // The trust store sits beside keystore.p12, which is where WeatherServers looks for the
        // key when it is given javax.net.ssl.trustStore.
        run(List.of(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", dir.resolve("stub.cer").toString(),
                "-keystore", dir.resolve("truststore.p12").toString(), "-storetype", "PKCS12", "-storepass", "changeit"));
    }

    static void run(List<String> cmd) throws Exception {
        // The tool's output goes straight to the build log. A nonzero exit stops the build with
        // the full command in the message.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            // Reverse order lists children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
