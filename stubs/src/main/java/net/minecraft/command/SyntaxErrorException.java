// Stand-in for Minecraft commands (host, not served): a command that could not be parsed; SRG member names.
package net.minecraft.command;

public class SyntaxErrorException extends CommandException {
    public SyntaxErrorException() {
        this("commands.generic.snytax");
    }

    public SyntaxErrorException(String key, Object... args) {
        super(key, args);
    }
}
