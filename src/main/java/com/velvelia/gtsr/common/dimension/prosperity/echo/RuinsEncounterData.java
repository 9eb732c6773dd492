/*
 * Keeps, per world, a set of kind@origin records and a list of ruin sites, stored in the world's
 * per-world storage under gtsr_ruins_encounters. get fetches the saved instance or registers a
 * fresh one, so callers in one world share one object. create and addSite change the data and then
 * call func_76185_a. Reading clears both collections and reloads them from the two lists the write
 * side produces. Entries are written in insertion order, since the set is a LinkedHashSet.
 */
package com.velvelia.gtsr.common.dimension.prosperity.echo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.world.World;
import net.minecraft.world.WorldSavedData;

/**
 * What the ruins generator left in one world, saved with it: the ruin sites it placed and, per
 * story origin, the kinds of things that origin created ("chest" for a story cache), so that an
 * origin copied onto another block proves nothing.
 */
public final class RuinsEncounterData extends WorldSavedData {

    static final String NAME = "gtsr_ruins_encounters";

    /**
     * Entries are the strings kind + "@" + origin, so create("ruinA", "chest") stores
     * "chest@ruinA" and created("ruinA", "chest") then finds it.
     */
    private final Set<String> created = new LinkedHashSet<>();
    private final List<RuinSite> sites = new ArrayList<>();

    public RuinsEncounterData(String name) {
        super(name);
    }

    public static RuinsEncounterData get(World world) {
        RuinsEncounterData data = (RuinsEncounterData) world.perWorldStorage.func_75742_a(RuinsEncounterData.class, NAME);
        if (data == null) {
            data = new RuinsEncounterData(NAME);
            world.perWorldStorage.func_75745_a(NAME, data);
        }
        return data;
    }

    public boolean created(String origin, String kind) {
        return created.contains(kind + "@" + origin);
    }

    /** Records that the origin created a thing of this kind; false if it was recorded before. */
    public boolean create(String origin, String kind) {
        // A record seen before returns false early and leaves the data unchanged.
        if (!created.add(kind + "@" + origin)) return false;
        func_76185_a();
        return true;
    }

    public void addSite(RuinSite site) {
        // Sites are appended with no duplicate check, so two sites with the same id and column are
        // both kept.
        sites.add(site);
        func_76185_a();
    }

    /** The recorded site of this ruin nearest to the column, or null. */
    public RuinSite nearest(String id, double x, double z) {
        RuinSite best = null;
        for (RuinSite site : sites) {
            // Only sites with a matching id compete, and the strict less-than keeps the earlier
            // site on a tie. With no matching id the result stays null.
            if (site.id.equals(id) && (best == null || site.distanceSq(x, z) < best.distanceSq(x, z))) best = site;
        }
        return best;
    }

    @Override
    public void func_76184_a(NBTTagCompound tag) {
        // Clearing first means a second read replaces the contents instead of adding to them.
        created.clear();
        sites.clear();
        NBTTagList origins = tag.func_150295_c("created", 8);
        for (int i = 0; i < origins.func_74745_c(); i++) created.add(origins.func_150307_f(i));
        NBTTagList list = tag.func_150295_c("sites", 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound site = list.func_150305_b(i);
            sites.add(new RuinSite(site.func_74779_i("id"), site.func_74762_e("x"), site.func_74762_e("z")));
        }
    }

    @Override
    public void func_76187_b(NBTTagCompound tag) {
        NBTTagList origins = new NBTTagList();
        for (String origin : created) origins.func_74742_a(new NBTTagString(origin));
        tag.func_74782_a("created", origins);
        NBTTagList list = new NBTTagList();
        for (RuinSite site : sites) {
            NBTTagCompound entry = new NBTTagCompound();
            entry.func_74778_a("id", site.id);
            entry.func_74768_a("x", site.x);
            entry.func_74768_a("z", site.z);
            list.func_74742_a(entry);
        }
        tag.func_74782_a("sites", list);
    }
}
