// Stand-in for Minecraft Forge config files (host, not served): categories of typed properties read from and written to a .cfg file.
package net.minecraftforge.common.config;

/** One key of a category: its text value, its type and its comment. */
public class Property {
    public enum Type {
        STRING('S'), INTEGER('I'), BOOLEAN('B');

        final char id;

        Type(char id) {
            this.id = id;
        }

        static Type of(char id) {
            for (Type type : values()) if (type.id == id) return type;
            // Forge also has a double type, D; here such lines fall back to string.
            return STRING;
        }
    }

    public String comment;
    private final String name;
    /**
     * Fixed once made: this stub has no set methods, unlike Forge's Property.
     */
    private final String value;
    private final Type type;
    private boolean requiresMcRestart;
    private String[] validValues;

    public Property(String name, String value, Type type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public String getName() { return name; }
    public Type getType() { return type; }
    public String getString() { return value; }

    /** The value when it reads as true or false, otherwise the default. */
    public boolean getBoolean(boolean defaultValue) {
        return "true".equalsIgnoreCase(value) || !"false".equalsIgnoreCase(value) && defaultValue;
    }

    /** The value when it reads as a whole number, otherwise the default. */
    public int getInt(int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public Property setRequiresMcRestart(boolean requiresMcRestart) {
        this.requiresMcRestart = requiresMcRestart;
        return this;
    }

    public Property setValidValues(String[] validValues) {
        this.validValues = validValues;
        return this;
    }
}
