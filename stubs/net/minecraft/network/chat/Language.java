// Stand-in for Minecraft's language table: en_us.json of every assets/<namespace>/lang on the classpath, loaded once.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Language {
    private static final Pattern LANG_ENTRY = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    /**
     * Only %s, %n$s and %% count as placeholders; Minecraft's loader also rewrites %d and %f forms
     * to %s, which this stub leaves as written.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%(?:(\\d+)\\$)?s|%%");

    private Language() {
    }

    private static final class Table {
        /**
         * Loaded once, on first use, from the en_us files on the classpath whatever language is
         * chosen; Minecraft reads the selected language from resource packs, falls back to en_us
         * and reloads on a resource reload.
         */
        static final Map<String, String> ENTRIES = load();
    }

    /** The translated text of {@code key} with its placeholders filled; an unknown key gives the key itself. */
    static String format(String key, Object[] args) {
        String pattern = Table.ENTRIES.get(key);
        if (pattern == null) {
            return key;
        }
        Matcher matcher = PLACEHOLDER.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            String replacement;
            if (matcher.group().equals("%%")) {
                replacement = "%";
            } else {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                // A placeholder without a matching argument stays visible as written.
                replacement = index >= 0 && index < args.length ? text(args[index]) : matcher.group();
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static String text(Object argument) {
        return argument instanceof Component component ? component.getString() : String.valueOf(argument);
    }

    private static Map<String, String> load() {
        Map<String, String> entries = new HashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Language.class.getClassLoader();
        }
        Set<String> seen = new LinkedHashSet<>();
        try {
            // Folders and jars that list an "assets" entry ...
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    readFolder(Path.of(root.toURI()), entries, seen);
                } else if (root.getProtocol().equals("jar")) {
                    readJar(((JarURLConnection) root.openConnection()).getJarFile(), entries, seen);
                }
            }
            // ... and the class path itself, for jars written without directory entries.
            for (String element : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                Path path = Path.of(element.isEmpty() ? "." : element);
                if (Files.isDirectory(path)) {
                    readFolder(path.resolve("assets"), entries, seen);
                } else if (Files.isRegularFile(path) && element.endsWith(".jar")) {
                    try (JarFile jar = new JarFile(path.toFile())) {
                        readJar(jar, entries, seen);
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Could not read the lang files", e);
        }
        return Map.copyOf(entries);
    }

    private static void readFolder(Path assets, Map<String, String> entries, Set<String> seen) throws IOException {
        if (!Files.isDirectory(assets)) {
            return;
        }
        try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assets)) {
            for (Path namespace : namespaces) {
                Path file = namespace.resolve("lang").resolve("en_us.json");
                if (Files.isRegularFile(file) && seen.add(file.toAbsolutePath().normalize().toString())) {
                    try (InputStream in = Files.newInputStream(file)) {
                        read(in, entries);
                    }
                }
            }
        }
    }

    private static void readJar(JarFile jar, Map<String, String> entries, Set<String> seen) throws IOException {
        for (Enumeration<JarEntry> all = jar.entries(); all.hasMoreElements(); ) {
            JarEntry entry = all.nextElement();
            if (LANG_ENTRY.matcher(entry.getName()).matches() && seen.add(jar.getName() + "!" + entry.getName())) {
                try (InputStream in = jar.getInputStream(entry)) {
                    read(in, entries);
                }
            }
        }
    }

    private static void read(InputStream in, Map<String, String> entries) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    entries.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
    }
}
