// Stand-in for Minecraft translation (host, not served): lang keys looked up in the en_US.lang files on the classpath; SRG member names.
package net.minecraft.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import cpw.mods.fml.common.registry.LanguageRegistry;

/**
 * Reads every assets/&lt;domain&gt;/lang/en_US.lang on the class path on first use (key=value
 * lines, # comments); a key with no entry translates to the text a mod registered for it
 * ({@link LanguageRegistry}), or to itself.
 */
public class StatCollector {
    private static final Pattern NUMERIC = Pattern.compile("%(\\d+\\$)?[\\d\\.]*[df]");
    private static final Pattern LANG = Pattern.compile("assets/[^/]+/lang/en_US\\.lang");
    private static Map<String, String> entries;

    private static synchronized Map<String, String> entries() {
        if (entries == null) {
            Map<String, String> loaded = new HashMap<>();
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                try {
                    read(Paths.get(entry), loaded);
                } catch (IOException e) {
                    System.out.println("[SERVER] Cannot read languages from " + entry + ": " + e);
                }
            }
            entries = Collections.unmodifiableMap(loaded);
        }
        return entries;
    }

    private static void read(Path root, Map<String, String> into) throws IOException {
        if (Files.isDirectory(root)) {
            Path assets = root.resolve("assets");
            if (!Files.isDirectory(assets)) return;
            try (Stream<Path> files = Files.walk(assets, 3)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String relative = root.relativize(file).toString().replace(File.separatorChar, '/');
                    if (LANG.matcher(relative).matches()) {
                        try (InputStream in = Files.newInputStream(file)) { parse(in, into); }
                    }
                }
            }
        } else if (root.toString().endsWith(".jar") && Files.isRegularFile(root)) {
            try (JarFile jar = new JarFile(root.toFile())) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (LANG.matcher(entry.getName()).matches()) {
                        try (InputStream in = jar.getInputStream(entry)) { parse(in, into); }
                    }
                }
            }
        }
    }

    private static void parse(InputStream in, Map<String, String> into) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.isEmpty() || line.charAt(0) == '#') continue;
            int split = line.indexOf('=');
            if (split <= 0) continue;
            into.put(line.substring(0, split), NUMERIC.matcher(line.substring(split + 1)).replaceAll("%$1s"));
        }
    }

    /** The key's text from the lang files, else the one a mod registered, else the key. */
    public static String func_74838_a(String key) {
        String text = entries().get(key);
        if (text != null) return text;
        String registered = LanguageRegistry.instance().getStringLocalization(key);
        return registered.isEmpty() ? key : registered;
    }

    public static String func_74837_a(String key, Object... args) {
        String text = func_74838_a(key);
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + text;
        }
    }
}
