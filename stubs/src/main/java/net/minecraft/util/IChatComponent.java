// Stand-in for Minecraft chat (host, not served): a chat message.
package net.minecraft.util;

public interface IChatComponent {
}
