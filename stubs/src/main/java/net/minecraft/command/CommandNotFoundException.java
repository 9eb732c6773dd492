// Stand-in for Minecraft commands (host, not served): an unknown command; SRG member names.
package net.minecraft.command;

public class CommandNotFoundException extends CommandException {
    public CommandNotFoundException() {
        super("commands.generic.notFound");
    }
}
