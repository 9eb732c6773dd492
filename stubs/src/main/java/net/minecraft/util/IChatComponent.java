// Stand-in for Minecraft chat (host, not served): a chat message with its style and appended parts; SRG member names.
package net.minecraft.util;

import java.util.List;

public interface IChatComponent extends Iterable<IChatComponent> {
    IChatComponent func_150255_a(ChatStyle style);

    ChatStyle func_150256_b();

    IChatComponent func_150258_a(String text);

    IChatComponent func_150257_a(IChatComponent component);

    /** This part's own text, without style or appended parts. */
    String func_150261_e();

    /** The text of this part and its appended parts, without formatting codes. */
    String func_150260_c();

    /** The text with formatting codes. */
    String func_150254_d();

    List<IChatComponent> func_150253_a();

    IChatComponent func_150259_f();
}
