// Stand-in for Minecraft commands (host, not served): a command's failure, told to the sender as a translated message; SRG member names.
package net.minecraft.command;

public class CommandException extends RuntimeException {
    private final Object[] field_74845_a;

    public CommandException(String key, Object... args) {
        super(key);
        field_74845_a = args;
    }

    public Object[] func_74844_a() { return field_74845_a; }
}
