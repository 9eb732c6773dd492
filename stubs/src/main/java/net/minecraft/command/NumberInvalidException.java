// Stand-in for Minecraft commands (host, not served): a command argument that is not a valid number; SRG member names.
package net.minecraft.command;

public class NumberInvalidException extends CommandException {
    public NumberInvalidException(String key, Object... args) {
        super(key, args);
    }
}
