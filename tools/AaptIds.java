/*
 * Reads ints and int arrays from each R source into a type-to-name-to-id map, packages RES_DIR
 * once with aapt, and walks the `aapt dump resources` output to assign each listed resource an id.
 * The R map must be complete before the dump is walked, because fresh type bytes and entry numbers
 * are counted upward from the highest ones R already uses. put and run are the shared helpers: put
 * merges ids and rejects conflicts, run executes a command and returns its stdout.
 */
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes Debian's aapt (v1) give resources the ids that the checked-in R classes declare.
 *
 * Arguments: MANIFEST RES_DIR FRAMEWORK_RES_APK OUT_RES_DIR R.java...
 * Runs aapt once without pins, lists what RES_DIR really defines (aapt dump resources), and writes
 * OUT_RES_DIR/values/public.xml pinning each defined resource to its R id (or, if R lacks it, to a
 * fresh id above R's range) plus values/ids.xml (aapt cannot pin an @+id from a layout otherwise).
 * The project has no res/anim, so no type other than attr sits at 0x01.
 */
public class AaptIds {
    public static void main(String[] a) throws Exception {
        pin(a);
    }

    static void pin(String[] a) throws Exception {
        Map<String, Map<String, Integer>> r = new TreeMap<>();
        // One pattern covers three tokens: a class header (group 1), an int array initializer
        // (groups 2 and 3), or a static int field (groups 4 and 5); find() visits them in source
        // order, so cls is the latest class header seen.
        Pattern tok = Pattern.compile("class\\s+(\\w+)|int\\s*\\[\\]\\s*(\\w+)\\s*=\\s*\\{([^}]*)\\}"
                + "|static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|-?\\d+)\\s*;");
        // The first four arguments are skipped; each R file gets its own arrays and index, so
        // styleable indices only resolve against that file's arrays.
        for (int i = 4; i < a.length; i++) {
            String cls = null;
            Map<String, int[]> arrays = new HashMap<>();
            Map<String, Integer> index = new HashMap<>();
            Matcher m = tok.matcher(new String(Files.readAllBytes(Paths.get(a[i])), StandardCharsets.UTF_8));
            while (m.find()) {
                if (m.group(1) != null) cls = m.group(1);
                else if (m.group(2) != null) arrays.put(m.group(2), Arrays.stream(m.group(3).split(","))
                        .map(String::trim).filter(s -> !s.isEmpty()).mapToInt(Integer::decode).toArray());
                else if ("styleable".equals(cls)) index.put(m.group(4), Integer.decode(m.group(5)));
                else put(r, cls, m.group(4), Integer.decode(m.group(5)), a[i]);
            }
            // The longest matching array name wins; for example, index 2 with array FlowLayout {a,
            // b, c} pins attr itemSpacing to c. Names starting with android_ and out-of-range
            // indices are skipped.
            for (Map.Entry<String, Integer> e : index.entrySet()) { // FlowLayout_itemSpacing -> attr itemSpacing
                String best = null;
                for (String s : arrays.keySet())
                    if (e.getKey().startsWith(s + "_") && (best == null || s.length() > best.length())) best = s;
                String attr = best == null ? null : e.getKey().substring(best.length() + 1);
                if (attr != null && !attr.startsWith("android_") && e.getValue() < arrays.get(best).length)
                    put(r, "attr", attr, arrays.get(best)[e.getValue()], a[i]);
            }
        }
        Path out = Paths.get(a[3]), pass1 = out.resolveSibling("aapt-pass1.ap_");
        Files.createDirectories(out.resolve("values"));
        // Both outputs are removed first, so a failed aapt run leaves neither file behind.
        Files.deleteIfExists(out.resolve("values/public.xml"));
        Files.deleteIfExists(out.resolve("values/ids.xml"));
        run("aapt", "package", "-f", "--no-crunch", "-M", a[0], "-S", a[1], "-I", a[2], "-F", pass1.toString());
        Matcher d = Pattern.compile("spec resource 0x\\w+ [^:]+:(\\w+)/([^:\\s]+):")
                .matcher(run("aapt", "dump", "resources", pass1.toString()));
        Map<String, Integer> typeIds = new HashMap<>(), nextEntry = new HashMap<>();
        int[] nextType = {1};
        // Bits 16–23 give the type byte and bits 0–15 the entry; for example, 0x7f0a0003 records
        // type 0x0a, raises nextType to at least 0x0b and nextEntry to at least 4.
        r.forEach((t, names) -> names.values().forEach(id -> {
            typeIds.put(t, (id >> 16) & 0xff);
            nextType[0] = Math.max(nextType[0], ((id >> 16) & 0xff) + 1);
            nextEntry.merge(t, (id & 0xffff) + 1, Math::max);
        }));
        StringBuilder pub = new StringBuilder("<resources>\n"), ids = new StringBuilder("<resources>\n");
        Set<String> seen = new HashSet<>();
        int pinned = 0, fresh = 0;
        while (d.find()) {
            String type = d.group(1), name = d.group(2);
            // Each type/name pair is written only once, even if the dump lists it again.
            if (!seen.add(type + "/" + name)) continue;
            // R fields use underscores, so a dotted name such as Theme.App is looked up as
            // Theme_App.
            Integer id = r.getOrDefault(type, Collections.emptyMap()).get(name.replace('.', '_'));
            if (id != null) pinned++;
            else {
                fresh++;
                // The merge returns the incremented counter, so subtracting one gives the value
                // before the call; a type with no counter starts at entry 0.
                int t = typeIds.computeIfAbsent(type, k -> nextType[0]++);
                id = 0x7f000000 | t << 16 | nextEntry.merge(type, 1, (x, y) -> x + 1) - 1;
            }
            pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
            if (type.equals("id")) ids.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
        }
        Files.write(out.resolve("values/public.xml"), (pub + "</resources>\n").getBytes(StandardCharsets.UTF_8));
        Files.write(out.resolve("values/ids.xml"), (ids + "</resources>\n").getBytes(StandardCharsets.UTF_8));
        System.out.printf("AaptIds: %d resources pinned to R ids, %d absent from R got fresh ids%n", pinned, fresh);
    }

    static void put(Map<String, Map<String, Integer>> r, String type, String name, int id, String file) {
        Integer old = r.computeIfAbsent(type, k -> new TreeMap<>()).put(name, id);
        // The same resource given different ids by two R files stops the run.
        if (old != null && old != id)
            throw new IllegalStateException(file + ": " + type + "/" + name + " = " + id + " but elsewhere " + old);
    }

    static String run(String... cmd) throws Exception {
        // stderr is passed through to the console; stdout is read fully before waitFor, so output
        // is collected as the process writes it.
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        p.getInputStream().transferTo(bo);
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
        return bo.toString(StandardCharsets.UTF_8);
    }
}
