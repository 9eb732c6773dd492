/*
 * Two phases run in order: reserveCellIds picks each material's id against the saved id file and
 * the ids already occupied, and register, run during GT's material init, builds each material with
 * its reserved id and stores it in its field. The static id map links the phases, and register
 * refuses to run before it is full.
 */
package com.velvelia.gtsr.common.dimension.prosperity.air;

import gregtech.api.enums.MaterialBuilder;
import gregtech.api.enums.Materials;
import gregtech.api.enums.SubTag;
import gregtech.api.enums.TextureSet;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The seven airs and mires of the prosperity ruins as GT materials with a cell each: six gases
 * and one liquid, abyssal obsession. Their ids are kept in the industrial id file beside the
 * industrial materials; each field stays null until GT's material init made it.
 */
public final class GTSRProsperityAirMaterials {

    public static Materials WastesSigh;
    public static Materials ThickGrease;
    public static Materials MetalGrit;
    public static Materials UmbralMire;
    public static Materials SanzuResidualSteam;
    public static Materials AbyssalObsession;
    public static Materials WitheredBreath;

    /**
     * Saved keys are this prefix plus the material name, such as air.WastesSigh.
     */
    private static final String KEY_PREFIX = "air.";
    /** Name, English name and RGB of each material, in registration order. */
    private static final Object[][] DEFINITIONS = {
        { "WastesSigh", "Wastes' Sigh", 0x8C8470 },
        { "ThickGrease", "Thick Grease", 0x4A3B28 },
        { "MetalGrit", "Metal Grit", 0x7A7F86 },
        { "UmbralMire", "Umbral Mire", 0x2E2A3A },
        { "SanzuResidualSteam", "Sanzu Residual Steam", 0x1C3A63 },
        { "AbyssalObsession", "Abyssal Obsession", 0x3A6FA0 },
        { "WitheredBreath", "Withered Breath", 0x9A9A78 } };
    /**
     * The one material given a fluid; the others become transparent gases.
     */
    private static final String LIQUID = "AbyssalObsession";
    /**
     * Name to reserved id, filled by reserveCellIds in definition order.
     */
    private static final Map<String, Integer> CELL_IDS = new LinkedHashMap<>();

    private GTSRProsperityAirMaterials() {}

    /**
     * Gives each material its saved id, or the highest free one, against the same saved file and
     * occupied slots as the industrial materials. True when an id was newly given out, so the
     * file needs saving.
     */
    public static boolean reserveCellIds(Properties ids, Map<Integer, String> occupied) {
        boolean updated = false;
        // Cleared so a second reservation does not keep stale ids.
        CELL_IDS.clear();
        // A new id also skips every slot the file has saved, so it never takes a later entry's id.
        Set<Integer> saved = new HashSet<>();
        // Every value in the file counts, whatever its key; a non-numeric value makes parseInt
        // throw.
        for (String key : ids.stringPropertyNames()) saved.add(Integer.parseInt(ids.getProperty(key)));
        for (Object[] definition : DEFINITIONS) {
            String name = (String) definition[0];
            String value = ids.getProperty(KEY_PREFIX + name);
            int id;
            if (value == null) {
                // Searches down from 999 for an id neither occupied nor saved; with 999 and 998
                // taken, the material gets 997.
                for (id = 999; id >= 0 && (occupied.containsKey(id) || saved.contains(id)); id--) {
                }
                if (id < 0) throw new IllegalStateException("Not enough GT material IDs for prosperity air materials");
                ids.setProperty(KEY_PREFIX + name, Integer.toString(id));
                updated = true;
            } else {
                id = Integer.parseInt(value);
                // A saved id now occupied by another material stops startup instead of being
                // moved.
                if (occupied.containsKey(id)) {
                    throw new IllegalStateException("Prosperity air material ID conflict: " + name + "=" + id
                        + " occupied by " + occupied.get(id) + "; keep the saved ID file and resolve the mod conflict");
                }
            }
            // Recording the id in occupied makes the next definitions, and the caller's map, skip
            // it.
            occupied.put(id, name);
            CELL_IDS.put(name, id);
        }
        return updated;
    }

    /** A GT material handler: builds the materials with the ids reserveCellIds gave them. */
    public static void register() {
        // Fewer ids than definitions means reserveCellIds has not run for this launch.
        if (CELL_IDS.size() != DEFINITIONS.length) {
            throw new IllegalStateException("Prosperity air material IDs were not reserved before GT material init");
        }
        for (Object[] definition : DEFINITIONS) {
            String name = (String) definition[0];
            MaterialBuilder builder = new MaterialBuilder()
                .setName(name)
                .setDefaultLocalName((String) definition[1])
                .setARGB(0xFF000000 | (Integer) definition[2])
                .setIconSet(TextureSet.SET_FLUID)
                .addCell();
            if (LIQUID.equals(name)) builder.addFluid();
            else builder.addGas().addSubTag(SubTag.TRANSPARENT);
            Materials material = builder.constructMaterial();
            // Set after constructMaterial, so the reserved id is what the material ends with.
            material.mMetaItemSubID = CELL_IDS.get(name);
            switch (name) {
                case "WastesSigh" -> WastesSigh = material;
                case "ThickGrease" -> ThickGrease = material;
                case "MetalGrit" -> MetalGrit = material;
                case "UmbralMire" -> UmbralMire = material;
                case "SanzuResidualSteam" -> SanzuResidualSteam = material;
                case "AbyssalObsession" -> AbyssalObsession = material;
                // WitheredBreath is the only name left, so default covers it.
                default -> WitheredBreath = material;
            }
        }
    }
}
