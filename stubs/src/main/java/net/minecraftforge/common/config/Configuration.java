// Stand-in for Minecraft Forge config files (host, not served): categories of typed properties read from and written to a .cfg file.
package net.minecraftforge.common.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Forge's file format: "name {" opens a category, "}" closes it, each property is a line
 * "T:key=value" (T is B, I or S) under its "# comment" lines. A configuration without a file
 * only holds defaults.
 */
public class Configuration {
    public static final String CATEGORY_GENERAL = "general";

    private final File file;
    private final Map<String, Map<String, Property>> categories = new TreeMap<>();
    private boolean changed;

    public Configuration() {
        this(null);
    }

    public Configuration(File file) {
        // No file is read here, so load must be called first, unlike Forge's constructor, which
        // loads the file itself.
        this.file = file;
    }

    /** Reads the file, if there is one; its values are kept for the keys asked for later. */
    public void load() {
        categories.clear();
        if (file == null || !file.isFile()) return;
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Cannot read config " + file, e);
        }
        Map<String, Property> category = null;
        StringBuilder comment = new StringBuilder();
        for (String raw : lines) {
            String line = raw.trim();
            if (line.startsWith("#")) {
                if (category != null) comment.append(comment.length() == 0 ? "" : "\n").append(line.substring(1).trim());
                continue;
            }
            if (line.isEmpty()) continue;
            if (line.endsWith("{")) {
                category = categories.computeIfAbsent(unquote(line.substring(0, line.length() - 1).trim()), name -> new TreeMap<>());
            } else if (line.equals("}")) {
                category = null;
            } else if (category != null && line.length() > 2 && line.charAt(1) == ':' && line.indexOf('=') > 2) {
                int equals = line.indexOf('=');
                String key = unquote(line.substring(2, equals));
                Property property = new Property(key, line.substring(equals + 1), Property.Type.of(line.charAt(0)));
                property.comment = comment.length() == 0 ? null : comment.toString();
                category.put(key, property);
            }
            comment.setLength(0);
        }
    }

    /** Writes every category and property, sorted by name. */
    public void save() {
        if (file == null) return;
        StringBuilder out = new StringBuilder("# Configuration file\n\n");
        for (Map.Entry<String, Map<String, Property>> category : categories.entrySet()) {
            out.append(quote(category.getKey())).append(" {\n");
            for (Property property : category.getValue().values()) {
                if (property.comment != null) {
                    for (String comment : property.comment.split("\n")) out.append("    # ").append(comment).append('\n');
                }
                out.append("    ").append(property.getType().id).append(':').append(quote(property.getName()))
                    .append('=').append(property.getString()).append("\n\n");
            }
            out.append("}\n\n\n");
        }
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) Files.createDirectories(parent.toPath());
            Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException("Cannot write config " + file, e);
        }
        changed = false;
    }

    public boolean hasChanged() { return changed; }

    public Property get(String category, String key, boolean defaultValue, String comment) {
        return get(category, key, Boolean.toString(defaultValue), comment, Property.Type.BOOLEAN);
    }

    public Property get(String category, String key, int defaultValue) {
        return get(category, key, Integer.toString(defaultValue), null, Property.Type.INTEGER);
    }

    public java.util.Set<String> getCategoryNames() { return java.util.Collections.unmodifiableSet(categories.keySet()); }

    public boolean getBoolean(String name, String category, boolean defaultValue, String comment) {
        Property property = get(category, name, defaultValue, comment + " [default: " + defaultValue + "]");
        return property.getBoolean(defaultValue);
    }

    /** The value, held to the range: one outside it gives the nearer end. */
    public int getInt(String name, String category, int defaultValue, int minValue, int maxValue, String comment) {
        Property property = get(category, name, Integer.toString(defaultValue),
            comment + " [range: " + minValue + " ~ " + maxValue + ", default: " + defaultValue + "]", Property.Type.INTEGER);
        int value = property.getInt(defaultValue);
        return value < minValue ? minValue : Math.min(value, maxValue);
    }

    /** The valid values are listed for config screens; the value read is not checked against them. */
    public String getString(String name, String category, String defaultValue, String comment, String[] validValues) {
        Property property = get(category, name, defaultValue, comment + " [default: " + defaultValue + "]", Property.Type.STRING);
        property.setValidValues(validValues);
        return property.getString();
    }

    private Property get(String category, String key, String defaultValue, String comment, Property.Type type) {
        Map<String, Property> properties = categories.computeIfAbsent(category, name -> new TreeMap<>());
        Property property = properties.get(key);
        if (property == null) {
            property = new Property(key, defaultValue, type);
            properties.put(key, property);
            changed = true;
        } else if (property.getType() != type) {
            property = new Property(key, property.getString(), type);
            properties.put(key, property);
            changed = true;
        }
        property.comment = comment;
        return property;
    }

    private static String quote(String name) {
        return name.matches("[A-Za-z0-9_.-]+") ? name : "\"" + name + "\"";
    }

    private static String unquote(String name) {
        return name.length() > 1 && name.startsWith("\"") && name.endsWith("\"") ? name.substring(1, name.length() - 1) : name;
    }
}
