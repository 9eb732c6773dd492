// Stand-in for Minecraft chat (host, not served): a chat component translated from a lang key with arguments; SRG member names.
package net.minecraft.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The lang entry of the key (the key itself without one) with %s and %n$s replaced by the
 * arguments' text, as the host substitutes them; %% is a percent sign.
 */
public class ChatComponentTranslation extends ChatComponentStyle {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String field_150276_d;
    private final Object[] field_150277_e;

    public ChatComponentTranslation(String key, Object... args) {
        field_150276_d = key;
        field_150277_e = args;
    }

    @Override
    public String func_150261_e() {
        String format = StatCollector.func_74838_a(field_150276_d);
        Matcher matcher = FORMAT.matcher(format);
        StringBuilder text = new StringBuilder();
        int next = 0;
        int end = 0;
        while (matcher.find(end)) {
            text.append(format, end, matcher.start());
            String type = matcher.group(2);
            if ("%".equals(type)) {
                text.append('%');
            } else if ("s".equals(type)) {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                // Minecraft throws a format exception for an index past the arguments; here the
                // placeholder is dropped.
                if (index >= 0 && index < field_150277_e.length) {
                    Object arg = field_150277_e[index];
                    text.append(arg instanceof IChatComponent ? ((IChatComponent) arg).func_150260_c() : String.valueOf(arg));
                }
            } else {
                // Minecraft throws here instead, after retrying the fallback language.
                return "Format error: " + format;
            }
            end = matcher.end();
        }
        text.append(format.substring(end));
        return text.toString();
    }
}
