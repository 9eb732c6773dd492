// Stand-in for Minecraft commands (host, not served): a command that needs a player and has none; SRG member names.
package net.minecraft.command;

public class PlayerNotFoundException extends CommandException {
    public PlayerNotFoundException() {
        this("commands.generic.player.notFound");
    }

    public PlayerNotFoundException(String key, Object... args) {
        super(key, args);
    }
}
