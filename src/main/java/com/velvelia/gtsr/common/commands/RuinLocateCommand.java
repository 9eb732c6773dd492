/*
 * Server command that reports the nearest recorded ruin site. It accepts a single ruin id from
 * RuinSite.NAMES and asks the RuinsEncounterData of the player's world for the recorded site
 * nearest the player's x and z. It then sends a "missing" message, or a "found" message with the
 * site's coordinates and the rounded horizontal distance. names, displayName and locate are static
 * so they can be used without a command instance, and tab completion offers the ids.
 */
package com.velvelia.gtsr.common.commands;

import com.velvelia.gtsr.common.dimension.prosperity.echo.RuinSite;
import com.velvelia.gtsr.common.dimension.prosperity.echo.RuinsEncounterData;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.StatCollector;
import net.minecraft.world.World;

/**
 * /ruinlocate <ruin>: the nearest recorded site of that ruin in the player's world, as the ruin
 * navigator answers it.
 */
public final class RuinLocateCommand extends CommandBase {

    /**
     * A read-only view in the order of RuinSite.NAMES.
     */
    private static final List<String> NAMES = Collections.unmodifiableList(Arrays.asList(RuinSite.NAMES));

    /** The ruin ids in navigator order. */
    public static List<String> names() {
        return NAMES;
    }

    /** The ruin's translated name ("gtsr.ruin.<id>.name"), the key itself while it has no text. */
    public static String displayName(String id) {
        return StatCollector.func_74838_a("gtsr.ruin." + id + ".name");
    }

    /** The recorded site of the ruin nearest to the column, or null. */
    public static RuinSite locate(World world, String id, double x, double z) {
        // Delegates to the world's encounter data, so only sites recorded there can be found.
        return RuinsEncounterData.get(world).nearest(id, x, z);
    }

    @Override
    public String func_71517_b() {
        return "ruinlocate";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "commands.gtsr.ruinlocate.usage";
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // Anything other than exactly one known id gives the usage message. The match goes through
        // equals, so ids are case-sensitive.
        if (args.length != 1 || !NAMES.contains(args[0])) throw new WrongUsageException(func_71518_a(sender));
        EntityPlayerMP player = func_71521_c(sender);
        RuinSite site = locate(player.field_70170_p, args[0], player.field_70165_t, player.field_70161_v);
        if (site == null) {
            sender.func_145747_a(new ChatComponentTranslation("commands.gtsr.ruinlocate.missing", displayName(args[0])));
        } else {
            // The distance is the square root of distanceSq from the player's x and z, rounded;
            // for example, distanceSq 2500 reports 50.
            sender.func_145747_a(new ChatComponentTranslation("commands.gtsr.ruinlocate.found", displayName(args[0]),
                site.x, site.z, (int) Math.round(Math.sqrt(site.distanceSq(player.field_70165_t, player.field_70161_v)))));
        }
    }

    @Override
    public List func_71516_a(ICommandSender sender, String[] args) {
        // Only the first argument is completed; later ones get no suggestions.
        return args.length == 1 ? func_71530_a(args, RuinSite.NAMES) : null;
    }
}
