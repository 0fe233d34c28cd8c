/*
 * Prepares an Android app's resources and library classes for a build that has no Gradle, working
 * entirely under the build directory. main drives the order that matters: explode fills
 * target/aar/{main,test} and the class directories, frameworkAttrs lists what the -I framework
 * defines, fixValues rewrites the exploded main AARs' values files, and only then does run start
 * aapt over them. The target/R.txt that aapt writes is parsed by Symbols.read and joined with each
 * library's own R.txt in writeLibraryR, which writes the R.java files into the same
 * generated-sources directory as the app's R.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Android resource/AAR preparation for a plain-Maven + Robolectric build (no Gradle, no SDK).
 * Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin (build-classpath)
 * listed the resolved AAR files in target/aar/main.txt (compile+runtime scope) and
 * target/aar/test.txt (test scope).
 *
 *   java build/AndroidPrep.java <basedir> [<build directory>, default <basedir>/target]
 *
 * 1. explodes every AAR to target/aar/{main,test}/NAME and unpacks its classes.jar (+ libs/*.jar)
 *    into target/classes (main) or target/test-classes (test): that is how AAR classes reach
 *    javac's and surefire's class path.
 * 2. makes library res/values* digestible for aapt v1: <id name=x/> -> <item type="id" name=x/>;
 *    drops <attr name="android:X"/> from declare-styleables when X is newer than the framework
 *    in -I (Debian's framework-res.apk is API 29; core 1.9 uses android:lStar from API 31).
 * 3. runs aapt over src/main/res (+ src/main/assets) + every AAR's res: the app's R.java,
 *    target/R.txt (all symbols) and target/resources.ap_ (binary resources for Robolectric).
 * 4. writes one R class per library that has a non-empty R.txt (androidx.appcompat.R, ...),
 *    holding exactly the symbols of that library's R.txt, with the app's final ids (what AGP does).
 *    Framework attrs that aapt could not see (step 2) get their id from the library's R.txt.
 */
public class AndroidPrep {
  /**
   * Matches a self-closing id tag, capturing its name for the rewrite in fixValues.
   */
  static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
  /**
   * The leading \s* is part of the match, so a dropped attr line takes its indentation with it.
   */
  static final Pattern ANDROID_ATTR_REF = Pattern.compile("\\s*<attr\\s+name=\"android:([A-Za-z0-9_]+)\"\\s*/>");

  public static void main(String[] args) throws Exception {
    // Each setting takes a system property first, then an environment variable, then a default.
    Path base = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
    Path target = args.length > 1 ? Paths.get(args[1]).toAbsolutePath() : base.resolve("target");
    String aapt = System.getProperty("aapt", System.getenv().getOrDefault("AAPT", "aapt"));
    String frameworkRes = System.getProperty("frameworkRes",
        System.getenv().getOrDefault("FRAMEWORK_RES", "/usr/share/android-framework-res/framework-res.apk"));
    if (!Files.isRegularFile(Paths.get(frameworkRes))) {
      throw new IllegalStateException(frameworkRes + " missing: apt-get install aapt android-framework-res");
    }

    // Only main AARs are returned for later steps; test AARs add classes to test-classes and
    // nothing else.
    List<Path> mainAars = explode(target.resolve("aar/main.txt"), target.resolve("aar/main"), target.resolve("classes"));
    explode(target.resolve("aar/test.txt"), target.resolve("aar/test"), target.resolve("test-classes"));

    Set<String> frameworkAttrs = frameworkAttrs(aapt, frameworkRes);
    // These rewrites change the exploded files in place, so they must run before the aapt call
    // below reads them.
    for (Path aar : mainAars) fixValues(aar.resolve("res"), frameworkAttrs);
    // Pre-AndroidX support libraries (needed by swipelayout and material-dialogs) declare the same
    // attributes as AndroidX in other formats: only their classes are taken, their resources are
    // left to the AndroidX copies, under which their R names the same symbols.
    List<Path> resAars = new ArrayList<>();
    for (Path aar : mainAars) {
      // manifestPackage throws when a manifest has no package attribute, which stops the build
      // here.
      if (!manifestPackage(aar.resolve("AndroidManifest.xml")).startsWith("android.support.")) resAars.add(aar);
    }

    Path gen = target.resolve("generated-sources/aapt");
    deleteTree(gen);
    Files.createDirectories(gen);
    // -m writes R.java into package directories under -J, and --auto-add-overlay lets a library
    // directory add resources that earlier -S directories lack.
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
        "-I", frameworkRes,
        "-S", base.resolve("src/main/res").toString()));   // first -S wins: the app overrides libraries
    if (Files.isDirectory(base.resolve("src/main/assets"))) {
      cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
    }
    for (Path aar : resAars) {
      Path res = aar.resolve("res");
      // A res directory that is missing or empty is left out of the command.
      if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) {
        cmd.add("-S");
        cmd.add(res.toString());
      }
    }
    // --output-text-symbols writes target/R.txt, which is read back just below.
    cmd.addAll(List.of("-J", gen.toString(), "--output-text-symbols", target.toString(),
        "-F", target.resolve("resources.ap_").toString()));
    run(cmd);

    Symbols app = Symbols.read(target.resolve("R.txt"));
    int libs = 0;
    for (Path aar : mainAars) {
      Path rtxt = aar.resolve("R.txt");
      // Libraries with no R.txt, or an empty one, get no R class and are not counted in libs.
      if (!Files.isRegularFile(rtxt) || Files.size(rtxt) == 0) continue;
      String pkg = manifestPackage(aar.resolve("AndroidManifest.xml"));
      writeLibraryR(pkg, Symbols.read(rtxt), app, gen);
      libs++;
    }
    System.out.println("[android-prep] " + mainAars.size() + " AARs, aapt ok, R for app + " + libs + " libraries");
  }

  // ---- 1. AARs -------------------------------------------------------------------------------
  static List<Path> explode(Path aarList, Path explodeRoot, Path classesDir) throws IOException {
    List<Path> result = new ArrayList<>();
    // The whole root is cleared first, so AARs dropped from the list leave no stale directories.
    deleteTree(explodeRoot);
    if (!Files.isRegularFile(aarList)) return result;
    // The list is one line joined by the platform path separator; non-AAR entries are dropped, and
    // sorting by file name fixes the order in which later AARs overwrite earlier classes.
    List<Path> aars = Arrays.stream(Files.readString(aarList).trim().split(Pattern.quote(File.pathSeparator)))
        .filter(s -> s.endsWith(".aar")).map(Paths::get)
        .sorted(Comparator.comparing(p -> p.getFileName().toString())).collect(Collectors.toList());
    Files.createDirectories(classesDir);
    for (Path aar : aars) {
      String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      Path dir = explodeRoot.resolve(name);
      deleteTree(dir);
      // The whole archive is unpacked, so res, R.txt and AndroidManifest.xml are available for the
      // later steps.
      unzip(Files.newInputStream(aar), dir, n -> true);
      List<Path> jars = new ArrayList<>();
      if (Files.isRegularFile(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
      if (Files.isDirectory(dir.resolve("libs"))) {
        try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
          s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
        }
      }
      for (Path jar : jars) {
        unzip(Files.newInputStream(jar), classesDir,
            n -> !n.startsWith("META-INF/MANIFEST.MF") && !n.endsWith("module-info.class"));
      }
      result.add(dir);
    }
    return result;
  }

  /**
   * Decides from an entry's path inside the zip whether unzip extracts it.
   */
  interface NameFilter { boolean accept(String name); }

  static void unzip(InputStream in, Path dest, NameFilter filter) throws IOException {
    try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in))) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        if (!filter.accept(e.getName())) continue;
        Path out = dest.resolve(e.getName()).normalize();
        // After normalizing, an entry such as "../x" that resolves outside dest aborts the unzip
        // with an IOException.
        if (!out.startsWith(dest)) throw new IOException("bad zip entry " + e.getName());
        if (e.isDirectory()) {
          Files.createDirectories(out);
        } else {
          Files.createDirectories(out.getParent());
          // Copying from the ZipInputStream reads only the current entry's bytes; files already
          // present are overwritten.
          Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  // ---- 2. aapt v1 compatibility ----------------------------------------------------------------
  static Set<String> frameworkAttrs(String aapt, String frameworkRes) throws Exception {
    // stderr is merged into stdout, and the output is read to the end before waitFor, so the child
    // cannot block on a full pipe.
    Process p = new ProcessBuilder(aapt, "dump", "resources", frameworkRes).redirectErrorStream(true).start();
    Set<String> attrs = new HashSet<>();
    Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/([A-Za-z0-9_]+)");
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      for (String line; (line = r.readLine()) != null; ) {
        Matcher m = spec.matcher(line);
        if (m.find()) attrs.add(m.group(1));
      }
    }
    // A nonzero exit, or output with no attr lines at all, counts as failure.
    if (p.waitFor() != 0 || attrs.isEmpty()) throw new IllegalStateException("aapt dump resources " + frameworkRes + " failed");
    return attrs;
  }

  static void fixValues(Path res, Set<String> frameworkAttrs) throws IOException {
    if (!Files.isDirectory(res)) return;
    List<Path> files;
    try (Stream<Path> s = Files.walk(res)) {
      // Any XML file whose parent directory name starts with "values" qualifies, so qualified
      // folders such as values-v21 are included.
      files = s.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml"))
          .collect(Collectors.toList());
    }
    for (Path f : files) {
      String xml = Files.readString(f);
      // For example <id name="title"/> becomes <item type="id" name="title"/>.
      String fixed = ID_TAG.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>");
      Matcher m = ANDROID_ATTR_REF.matcher(fixed);
      StringBuilder sb = new StringBuilder();
      while (m.find()) {
        // An attr the framework knows is put back verbatim (quoted so $ and backslashes stay
        // literal); an unknown one is replaced with nothing.
        m.appendReplacement(sb, frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
      }
      m.appendTail(sb);
      fixed = sb.toString();
      // Files are rewritten only when something changed.
      if (!fixed.equals(xml)) Files.writeString(f, fixed);
    }
  }

  // ---- 3. aapt ---------------------------------------------------------------------------------
  static void run(List<String> cmd) throws Exception {
    // aapt's output goes straight to this process's console.
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    if (p.waitFor() != 0) throw new IllegalStateException("failed (" + p.exitValue() + "): " + String.join(" ", cmd));
  }

  static String manifestPackage(Path manifest) throws IOException {
    // The first package="..." in the file is taken, wherever it appears.
    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
    if (!m.find()) throw new IllegalStateException("no package in " + manifest);
    return m.group(1);
  }

  // ---- 4. library R classes from R.txt -------------------------------------------------------
  /** R.txt: "int TYPE NAME VALUE" and "int[] styleable NAME { v, ... }", children follow their array. */
  static class Symbols {
    final Map<String, Map<String, String>> ints = new TreeMap<>();          // type -> name -> value
    final Map<String, List<String>> styleableChildren = new LinkedHashMap<>(); // styleable -> child names in index order
    final Map<String, List<Integer>> styleableValues = new LinkedHashMap<>();  // styleable -> ids in index order

    /**
     * Ints go straight into the type map; styleable arrays are collected first and their child
     * names are attached once the whole file has been read.
     */
    static Symbols read(Path file) throws IOException {
      Symbols s = new Symbols();
      String current = null;
      Map<String, String[]> pendingArrays = new LinkedHashMap<>();
      Map<String, Map<Integer, String>> children = new LinkedHashMap<>();
      for (String line : Files.readAllLines(file)) {
        if (line.isBlank()) continue;
        if (line.startsWith("int[] styleable ")) {
          String rest = line.substring("int[] styleable ".length());
          // The styleable name runs up to the first space, and the array values are the text
          // between the first { and the last }.
          current = rest.substring(0, rest.indexOf(' ')).trim();
          String body = rest.substring(rest.indexOf('{') + 1, rest.lastIndexOf('}')).trim();
          pendingArrays.put(current, body.isEmpty() ? new String[0] : body.split("\\s*,\\s*"));
          children.put(current, new TreeMap<>());
          continue;
        }
        String[] parts = line.trim().split("\\s+");
        // Lines that are not exactly "int TYPE NAME VALUE" are ignored.
        if (parts.length != 4 || !parts[0].equals("int")) continue;
        if (parts[1].equals("styleable")) {
          // A child belongs to the most recent array when its name starts with that array's name
          // plus "_"; otherwise the longest such prefix among arrays seen so far wins, so with
          // arrays A and A_B the child A_B_c goes to A_B.
          String owner = current != null && parts[2].startsWith(current + "_") ? current : null;
          if (owner == null) {  // fall back to longest matching styleable name
            for (String sname : children.keySet()) {
              if (parts[2].startsWith(sname + "_") && (owner == null || sname.length() > owner.length())) owner = sname;
            }
          }
          if (owner == null) continue;
          // The key is the child's index in the array and the stored name drops the owner prefix,
          // so ActionBar_background at 3 stores 3 -> "background".
          children.get(owner).put(Integer.parseInt(parts[3]), parts[2].substring(owner.length() + 1));
        } else {
          s.ints.computeIfAbsent(parts[1], k -> new TreeMap<>()).put(parts[2], parts[3]);
        }
      }
      for (Map.Entry<String, String[]> e : pendingArrays.entrySet()) {
        String[] vals = e.getValue();
        Map<Integer, String> kids = children.get(e.getKey());
        List<String> names = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < vals.length; i++) {
          // Positions with no child line get the name "_" plus the index.
          names.add(kids.getOrDefault(i, "_" + i));
          // Integer.decode accepts both hex such as 0x7f040001 and decimal.
          ids.add(Integer.decode(vals[i]));
        }
        s.styleableChildren.put(e.getKey(), names);
        s.styleableValues.put(e.getKey(), ids);
      }
      return s;
    }

    /**
     * Looks in the styleable of the same name first, then in the plain attr symbols by child name;
     * returns null when neither has it.
     */
    Integer attrIdOfChild(String styleable, String child) {
      List<String> names = styleableChildren.get(styleable);
      if (names != null) {
        int i = names.indexOf(child);
        if (i >= 0) return styleableValues.get(styleable).get(i);
      }
      String v = ints.getOrDefault("attr", Map.of()).get(child);
      return v == null ? null : Integer.decode(v);
    }
  }

  static void writeLibraryR(String pkg, Symbols lib, Symbols app, Path gen) throws IOException {
    // Missing ids in support libraries are expected, since their resources were left out of aapt,
    // so their warnings are suppressed at the end.
    boolean support = pkg.startsWith("android.support.");
    StringBuilder out = new StringBuilder();
    out.append("/* Generated by build/AndroidPrep.java from the AAR's R.txt and the app's final ids. */\n");
    out.append("package ").append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
    // Sorted types give a stable file; styleable is added when the library has only array entries.
    Set<String> types = new TreeSet<>(lib.ints.keySet());
    if (!lib.styleableChildren.isEmpty()) types.add("styleable");
    List<String> missing = new ArrayList<>();
    for (String type : types) {
      out.append("  public static final class ").append(type).append(" {\n    private ").append(type).append("() {}\n");
      for (Map.Entry<String, String> e : lib.ints.getOrDefault(type, Map.of()).entrySet()) {
        String v = app.ints.getOrDefault(type, Map.of()).get(e.getKey());
        // A symbol the app's R.txt lacks is written as 0 and reported.
        if (v == null) { missing.add(type + "/" + e.getKey()); v = "0"; }
        out.append("    public static final int ").append(e.getKey()).append(" = ").append(v).append(";\n");
      }
      if (type.equals("styleable")) {
        for (Map.Entry<String, List<String>> e : lib.styleableChildren.entrySet()) {
          String sname = e.getKey();
          List<long[]> kids = new ArrayList<>();   // {id, original index}
          List<String> names = e.getValue();
          for (int i = 0; i < names.size(); i++) {
            String child = names.get(i);
            Integer id = app.attrIdOfChild(sname, child);
            if (id == null && child.startsWith("android_")) {   // framework attr unknown to aapt's -I
              int libId = lib.styleableValues.get(sname).get(i);
              // Only a library id whose top byte is 0x01, the framework package, is reused;
              // anything else stays missing.
              if ((libId >>> 24) == 0x01) id = libId;
            }
            if (id == null) { missing.add("styleable/" + sname + "_" + child); id = 0; }
            // Ids are widened to unsigned longs so sorting treats them as unsigned, and each keeps
            // its original position.
            kids.add(new long[] {id & 0xffffffffL, i});
          }
          // Arrays are emitted in ascending id order, and the index constants below are renumbered
          // to match: ids {0x7f040002, 0x01010000} become {0x01010000, 0x7f040002}, and the child
          // that was at 1 gets index 0.
          kids.sort(Comparator.comparingLong(k -> k[0]));
          out.append("    public static final int[] ").append(sname).append(" = {");
          for (int i = 0; i < kids.size(); i++) {
            out.append(i == 0 ? " " : ", ").append(String.format("0x%08x", kids.get(i)[0]));
          }
          out.append(" };\n");
          for (int i = 0; i < kids.size(); i++) {
            out.append("    public static final int ").append(sname).append('_')
                .append(names.get((int) kids.get(i)[1])).append(" = ").append(i).append(";\n");
          }
        }
      }
      out.append("  }\n");
    }
    out.append("}\n");
    if (!missing.isEmpty() && !support) {
      System.out.println("[android-prep] WARNING " + pkg + ".R: no id for " + missing);
    }
    // The file goes under the package path in gen, beside the app's R.java.
    Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(file.getParent());
    Files.writeString(file, out);
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // Reverse order visits children before their parent, so every directory is empty when
      // deleted.
      for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
    }
  }
}
