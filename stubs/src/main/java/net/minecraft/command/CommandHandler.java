// Stand-in for Minecraft commands (host, not served): commands by name and alias, dispatched with the host's error replies; SRG member names.
package net.minecraft.command;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;

public class CommandHandler {
    private final Map<String, ICommand> field_71562_a = new HashMap<>();
    private final Set<ICommand> field_71561_b = new LinkedHashSet<>();

    /**
     * Runs the command line: unknown commands, missing permission, wrong usage and other command
     * errors are told to the sender in red; anything else the command throws is reported as an
     * internal error. Returns 1 when the command ran, 0 otherwise.
     */
    public int func_71556_a(ICommandSender sender, String line) {
        line = line.trim();
        if (line.startsWith("/")) line = line.substring(1);
        String[] parts = line.split(" ");
        String name = parts[0];
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        ICommand command = field_71562_a.get(name);
        try {
            if (command == null) throw new CommandNotFoundException();
            if (!command.func_71519_b(sender)) {
                IChatComponent denied = new ChatComponentTranslation("commands.generic.permission");
                denied.func_150256_b().func_150238_a(EnumChatFormatting.RED);
                sender.func_145747_a(denied);
                return 0;
            }
            // The command runs once with its arguments as typed and returns 1. The host first
            // posts Forge's CommandEvent, which can cancel the command, and expands a player
            // selector at a username index, running the command once per match and returning that
            // count.
            command.func_71515_b(sender, args);
            return 1;
        } catch (WrongUsageException e) {
            IChatComponent usage = new ChatComponentTranslation("commands.generic.usage",
                    new ChatComponentTranslation(e.getMessage(), e.func_74844_a()));
            usage.func_150256_b().func_150238_a(EnumChatFormatting.RED);
            sender.func_145747_a(usage);
        } catch (CommandException e) {
            IChatComponent error = new ChatComponentTranslation(e.getMessage(), e.func_74844_a());
            error.func_150256_b().func_150238_a(EnumChatFormatting.RED);
            sender.func_145747_a(error);
        } catch (Throwable t) {
            IChatComponent error = new ChatComponentTranslation("commands.generic.exception");
            error.func_150256_b().func_150238_a(EnumChatFormatting.RED);
            sender.func_145747_a(error);
            System.out.println("[SERVER] Couldn't process command: '" + line + "'");
            t.printStackTrace(System.out);
        }
        return 0;
    }

    /** Registers a command under its name and aliases (a name already taken keeps its command). */
    public ICommand func_71560_a(ICommand command) {
        field_71562_a.put(command.func_71517_b(), command);
        field_71561_b.add(command);
        List aliases = command.func_71514_a();
        if (aliases != null) {
            for (Object alias : aliases) {
                ICommand existing = field_71562_a.get(alias);
                if (existing == null || !existing.func_71517_b().equals(alias)) field_71562_a.put((String) alias, command);
            }
        }
        return command;
    }
}
