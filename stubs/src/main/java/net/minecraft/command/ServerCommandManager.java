// Stand-in for Minecraft commands (host, not served): the server's command manager, holding the commands mods register; SRG member names.
package net.minecraft.command;

/**
 * No commands are registered here; the host's constructor adds every vanilla command.
 */
public class ServerCommandManager extends CommandHandler {
}
