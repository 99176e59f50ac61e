// Stand-in for Minecraft 1.20.1's Language: zh_cn translations read once from every classpath assets/*/lang/zh_cn.json.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class Language {
    private static final Pattern FILE = Pattern.compile("assets/[^/]+/lang/zh_cn\\.json");
    private static Map<String, String> table;

    /** The translation of key, or the key itself. */
    public static synchronized String get(String key) {
        // Loaded on first call only, and only from zh_cn files, with no en_us fallback:
        // Minecraft's language falls back to en_us for keys the chosen language lacks, while here
        // a key missing from zh_cn comes back unchanged.
        if (table == null) table = load();
        return table.getOrDefault(key, key);
    }

    private static Map<String, String> load() {
        Map<String, String> map = new HashMap<>();
        Set<Path> roots;
        try {
            roots = roots();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Path root : roots) {
            try {
                if (Files.isDirectory(root.resolve("assets"))) {
                    try (Stream<Path> spaces = Files.list(root.resolve("assets"))) {
                        for (Path file : spaces.map(p -> p.resolve("lang/zh_cn.json")).filter(Files::isRegularFile).toList())
                            try (InputStream in = Files.newInputStream(file)) { read(in, map); }
                    }
                } else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        for (JarEntry entry : Collections.list(jar.entries()))
                            if (FILE.matcher(entry.getName()).matches())
                                try (InputStream in = jar.getInputStream(entry)) { read(in, map); }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("reading " + root, e);
            }
        }
        return map;
    }

    private static void read(InputStream in, Map<String, String> map) {
        // Entries whose value is not a JSON primitive are skipped, where Minecraft throws on them;
        // Minecraft also rewrites numeric format specifiers such as %d or %.1f to %s, which this
        // reader leaves as written.
        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet())
            if (e.getValue().isJsonPrimitive()) map.put(e.getKey(), e.getValue().getAsString());
    }

    /** Classpath roots: java.class.path entries, directory roots and every jar the class loader sees. */
    private static Set<Path> roots() throws IOException {
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator))
            if (!entry.isEmpty()) roots.add(Path.of(entry));
        ClassLoader loader = Language.class.getClassLoader();
        for (String probe : new String[] {"", "assets", "META-INF/MANIFEST.MF"})
            for (URL url : Collections.list(loader.getResources(probe))) {
                try {
                    if (url.getProtocol().equals("jar"))
                        roots.add(Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI()));
                    else if (url.getProtocol().equals("file") && probe.isEmpty())
                        roots.add(Path.of(url.toURI()));
                    else if (url.getProtocol().equals("file") && probe.equals("assets"))
                        roots.add(Path.of(url.toURI()).getParent());
                } catch (URISyntaxException | IllegalArgumentException ignored) {
                    // not a local file
                }
            }
        Set<Path> unique = new LinkedHashSet<>();
        for (Path root : roots) unique.add(root.toAbsolutePath().normalize());
        return unique;
    }
}
