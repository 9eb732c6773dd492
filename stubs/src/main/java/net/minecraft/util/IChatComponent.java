// Stand-in for Minecraft chat (host, not served): a chat message with its style; SRG member names.
package net.minecraft.util;

public interface IChatComponent {
    IChatComponent func_150255_a(ChatStyle style);

    ChatStyle func_150256_b();

    /** This part's own text, without style. */
    String func_150261_e();

    /** The text without formatting codes. */
    String func_150260_c();
}
