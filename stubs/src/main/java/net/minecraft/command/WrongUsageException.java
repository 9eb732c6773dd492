// Stand-in for Minecraft commands (host, not served): a command used with the wrong arguments; SRG member names.
package net.minecraft.command;

public class WrongUsageException extends SyntaxErrorException {
    public WrongUsageException(String key, Object... args) {
        super(key, args);
    }
}
