// Stand-in for Minecraft NBT (host, not served): reads a tag back from its text form, SRG member names.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the text tags write: {key:value,...}, lists [0:value,...], int arrays [1,2,...],
 * quoted strings and numbers with the type suffixes b, s, L, f, d (none for int, a dot for double).
 */
public class JsonToNBT {
    private final String text;
    private int at;

    private JsonToNBT(String text) { this.text = text.trim(); }

    public static NBTBase func_150315_a(String text) throws NBTException {
        JsonToNBT reader = new JsonToNBT(text);
        NBTBase tag = reader.value();
        if (reader.at != reader.text.length()) throw new NBTException("Unexpected text after tag: " + text);
        return tag;
    }

    private NBTBase value() throws NBTException {
        if (at >= text.length()) throw new NBTException("Missing value");
        char c = text.charAt(at);
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"') return new NBTTagString(quoted());
        return number(plain());
    }

    private NBTTagCompound compound() throws NBTException {
        NBTTagCompound compound = new NBTTagCompound();
        at++;
        while (peek() != '}') {
            int colon = text.indexOf(':', at);
            if (colon < 0) throw new NBTException("Missing ':' in " + text);
            String key = text.substring(at, colon).trim();
            at = colon + 1;
            compound.func_74782_a(key, value());
            if (peek() == ',') at++;
        }
        at++;
        return compound;
    }

    private NBTBase list() throws NBTException {
        at++;
        List<NBTBase> values = new ArrayList<>();
        boolean indexed = false;
        while (peek() != ']') {
            int start = at;
            while (at < text.length() && Character.isDigit(text.charAt(at))) at++;
            if (at < text.length() && text.charAt(at) == ':' && at > start) {
                indexed = true;
                at++;
            } else {
                at = start;
            }
            values.add(value());
            if (peek() == ',') at++;
        }
        at++;
        if (!indexed && !values.isEmpty() && values.stream().allMatch(v -> v instanceof NBTTagInt)) {
            int[] data = new int[values.size()];
            for (int i = 0; i < data.length; i++) data[i] = ((NBTTagInt) values.get(i)).func_150287_d();
            return new NBTTagIntArray(data);
        }
        NBTTagList list = new NBTTagList();
        for (NBTBase value : values) list.func_74742_a(value);
        return list;
    }

    private char peek() throws NBTException {
        while (at < text.length() && text.charAt(at) == ' ') at++;
        if (at >= text.length()) throw new NBTException("Unbalanced tag: " + text);
        return text.charAt(at);
    }

    private String quoted() throws NBTException {
        // The string ends at the next quote and escapes are not read; the host reads an escaped
        // quote as part of the string.
        int end = text.indexOf('"', at + 1);
        if (end < 0) throw new NBTException("Unclosed string in " + text);
        String value = text.substring(at + 1, end);
        at = end + 1;
        return value;
    }

    private String plain() {
        int start = at;
        while (at < text.length() && ",}]".indexOf(text.charAt(at)) < 0) at++;
        return text.substring(start, at).trim();
    }

    private static NBTBase number(String value) throws NBTException {
        try {
            char last = value.isEmpty() ? ' ' : value.charAt(value.length() - 1);
            String digits = value.substring(0, Math.max(0, value.length() - 1));
            // Suffixes match in one case only, L upper and the rest lower; the host takes either
            // case.
            switch (last) {
                case 'b': return new NBTTagByte(Byte.parseByte(digits));
                case 's': return new NBTTagShort(Short.parseShort(digits));
                case 'L': return new NBTTagLong(Long.parseLong(digits));
                case 'f': return new NBTTagFloat(Float.parseFloat(digits));
                case 'd': return new NBTTagDouble(Double.parseDouble(digits));
                // Text that is not a number fails here; the host reads unquoted text as a string
                // tag.
                default: return value.contains(".") ? new NBTTagDouble(Double.parseDouble(value)) : new NBTTagInt(Integer.parseInt(value));
            }
        } catch (NumberFormatException e) {
            throw new NBTException("Not a tag: " + value);
        }
    }
}
