/*
 * Registers the industrial line's GregTech materials during material init and gives each a meta
 * sub-ID that is kept in a properties file, so IDs stay the same across launches. `configure` must
 * supply that file before `onMaterialsInit` runs. `onMaterialsInit` settles every ID first and
 * saves the file only when something changed; it then builds dust, fluid or gas materials from the
 * ledger into the static map that `get` reads. Afterwards, `applyFluidTemperatures` copies the
 * ledger temperatures onto the live fluids, and `auditRegistration` checks colors, generated
 * dusts, cells and temperatures against the ledger.
 */
package com.velvelia.gtsr.common.dimension.prosperity.industrial;

import com.velvelia.gtsr.common.dimension.prosperity.air.GTSRProsperityAirMaterials;
import com.velvelia.gtsr.common.dimension.prosperity.industrial.IndustrialRecipeLedger.MaterialDefinition;
import com.velvelia.gtsr.main.GTSteamReborn;

import gregtech.api.enums.MaterialBuilder;
import gregtech.api.enums.Materials;
import gregtech.api.enums.OrePrefixes;
import gregtech.api.enums.SubTag;
import gregtech.api.enums.TextureSet;
import gregtech.api.interfaces.IMaterialHandler;
import gregtech.api.util.GTOreDictUnificator;
import gregtech.api.util.GTUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/**
 * Runtime GT Materials for the industrial line. Names and structure come
 * from the recipe ledger; numeric IDs are persisted in a properties file keyed by material id.
 */
public final class ProsperityIndustrialMaterials implements IMaterialHandler {
    /**
     * Set once by `configure`; `onMaterialsInit`, `loadIds` and `saveIds` all need it to be
     * non-null.
     */
    private static File idFile;
    /**
     * Keyed by ledger definition id, not the GT material name; insertion order follows the ledger.
     */
    private static final Map<String, Materials> MATERIALS = new LinkedHashMap<>();

    /**
     * Repeating the call with an equal file is accepted, but a different file after the first
     * throws.
     */
    public static void configure(File file) {
        if (idFile != null && !idFile.equals(file)) {
            throw new IllegalStateException("Industrial ID file already configured");
        }
        idFile = file;
    }

    @Override
    public void onMaterialsInit() {
        if (idFile == null) {
            throw new IllegalStateException("Call ProsperityIndustrialMaterials.configure before GT init");
        }
        // A non-empty map means materials were already constructed, and building them again would
        // register duplicate names.
        if (!MATERIALS.isEmpty()) {
            throw new IllegalStateException("Industrial material registration called twice");
        }
        IndustrialMaterialColors.verifyCoverage(IndustrialRecipeLedger.get());
        // Collect the IDs already taken by registered GT materials.
        Map<Integer, String> occupied = new HashMap<>();
        for (Materials material : Materials.getMaterialsMap().values()) {
            // Negative sub-IDs are not counted as occupied.
            if (material.mMetaItemSubID >= 0) occupied.put(material.mMetaItemSubID, material.mName);
        }

        Properties ids = loadIds();
        // With no file on disk, missing IDs are allowed, and the file is written even if nothing
        // needs allocating.
        boolean firstAllocation = !idFile.exists();
        boolean updated = firstAllocation;
        Map<Integer, String> savedSlots = new HashMap<>();
        for (String key : ids.stringPropertyNames()) {
            int saved = Integer.parseInt(ids.getProperty(key));
            // `put` returns the earlier key when a slot repeats, so a=5 and b=5 fails on the
            // second key; a non-numeric value fails earlier in `parseInt`.
            if (saved < 0 || saved >= 1000 || savedSlots.put(saved, key) != null) {
                throw new IllegalStateException("Invalid or duplicate saved industrial material ID: " + key);
            }
        }

        for (MaterialDefinition definition : IndustrialRecipeLedger.get().materials) {
            if (Materials.getMaterialsMap().containsKey(definition.name))
                throw new IllegalStateException("Industrial material name already occupied: " + definition.name);
            String saved = ids.getProperty(definition.id);
            // On an existing file, only definitions with `introducedVersion` 0 must already have
            // an ID; later ones fall through to allocation.
            if (saved == null && !firstAllocation && definition.introducedVersion == 0) {
                throw new IllegalStateException("Missing persistent industrial material ID: " + definition.id);
            }
            int id;
            if (saved == null) {
                // Scans down from 999, skipping slots held by GT materials, by saved keys or by
                // definitions handled earlier in this loop; if 999 and 998 are taken, 997 is
                // chosen.
                for (id = 999; id >= 0 && (occupied.containsKey(id) || savedSlots.containsKey(id)); id--) {
                }
                if (id < 0) throw new IllegalStateException("Not enough GT material IDs for prosperity industrial materials");
                ids.setProperty(definition.id, Integer.toString(id));
                savedSlots.put(id, definition.id);
                updated = true;
            } else {
                id = Integer.parseInt(saved);
            }
            // A saved ID that now collides with another mod's material is rejected instead of
            // being moved, and the message asks to keep the file.
            if (id < 0 || id >= 1000 || occupied.containsKey(id)) {
                throw new IllegalStateException("Industrial material ID conflict: " + definition.id + "=" + id +
                    " occupied by " + occupied.get(id) + "; keep the saved ID file and resolve the mod conflict");
            }
            // Marking the slot taken keeps later definitions and the air cell reservation from
            // reusing it.
            occupied.put(id, definition.name);
        }
        // The air materials reserve their cell IDs in the same properties and occupied map; a true
        // result forces a rewrite.
        updated |= GTSRProsperityAirMaterials.reserveCellIds(ids, occupied);
        if (updated) saveIds(ids);

        // Construction starts only after every ID is settled and saved, so a failure above leaves
        // no half-built materials.
        for (MaterialDefinition definition : IndustrialRecipeLedger.get().materials) {
            MaterialBuilder builder = new MaterialBuilder()
                .setName(definition.name)
                .setDefaultLocalName(definition.en)
                .setARGB(IndustrialMaterialColors.getARGB(definition.id))
                .setAutoGenerateBlastFurnaceRecipes(false)
                .setAutoGeneratedVacuumFreezerRecipe(false)
                .setAutoGeneratedRecycleRecipes(false)
                .addSubTag(SubTag.NO_SMELTING)
                .addSubTag(SubTag.NO_RECYCLING)
                .addSubTag(SubTag.NO_RECYCLING_RECIPES);
            // Only the `dust` phase gets dust items; every other phase gets a cell, plus a gas for
            // `gas` or a fluid for anything else.
            if ("dust".equals(definition.phase)) {
                builder.setIconSet(TextureSet.SET_DULL).addDustItems();
            } else {
                builder.setIconSet(TextureSet.SET_FLUID).addCell();
                if ("gas".equals(definition.phase)) builder.addGas().addSubTag(SubTag.TRANSPARENT);
                else builder.addFluid();
            }
            Materials material = builder.constructMaterial();
            // The sub-ID is applied after construction, taken from the properties as saved or just
            // allocated.
            material.mMetaItemSubID = Integer.parseInt(ids.getProperty(definition.id));
            MATERIALS.put(definition.id, material);
        }
        GTSteamReborn.LOG.info("[GTSR] prosperity industrial materials registered: " + MATERIALS.size());
    }

    /**
     * A missing file yields empty properties; any read or parse error is wrapped with the file
     * path.
     */
    private static Properties loadIds() {
        Properties ids = new Properties();
        if (idFile.exists()) try (FileInputStream input = new FileInputStream(idFile)) {
            ids.load(input);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read saved industrial material IDs: " + idFile, e);
        }
        return ids;
    }

    /**
     * Writes to a `.tmp` sibling and then atomically replaces the target, so a failed write leaves
     * the previous file intact; a file system without atomic moves makes this throw.
     */
    private static void saveIds(Properties ids) {
        File parent = idFile.getAbsoluteFile().getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IllegalStateException("Cannot create industrial ID directory: " + parent);
        }
        File temporary = new File(parent, idFile.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            ids.store(output, "Persistent GT IDs. Do not delete or reallocate after creating a world.");
        } catch (Exception e) {
            throw new IllegalStateException("Cannot save industrial material IDs", e);
        }
        try {
            Files.move(temporary.toPath(), idFile.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot atomically install industrial material ID file: " + idFile, e);
        }
    }

    /**
     * Fails loudly for an unknown id or when called before `onMaterialsInit` has filled the map.
     */
    public static Materials get(String id) {
        Materials material = MATERIALS.get(id);
        if (material == null) throw new IllegalStateException("Unregistered industrial material: " + id);
        return material;
    }

    /**
     * Temperatures must be applied before the audit, because the audit demands an exact match with
     * the ledger temperature.
     */
    public static void logRegistrationProbe() {
        applyFluidTemperatures();
        auditRegistration();
    }

    /**
     * Audits only, so it passes only if temperatures were already applied.
     */
    public static void verifyRegistration() { auditRegistration(); }

    /**
     * Sets the temperature on the shared `Fluid` object, which affects every stack of it; dust
     * entries are skipped and non-positive temperatures are rejected.
     */
    public static void applyFluidTemperatures() {
        for (MaterialDefinition definition : IndustrialRecipeLedger.get().materials) {
            if ("dust".equals(definition.phase)) continue;
            if (definition.temperatureK <= 0) {
                throw new IllegalStateException("Invalid industrial fluid temperature: " + definition.id);
            }
            Materials material = get(definition.id);
            FluidStack stack = "gas".equals(definition.phase) ? material.getGas(1) : material.getFluid(1);
            if (stack == null) throw new IllegalStateException("Missing fluid temperature target: " + definition.id);
            stack.getFluid().setTemperature(definition.temperatureK);
        }
    }

    public static void auditRegistration() {
        int dust = 0, gas = 0, fluid = 0;
        for (MaterialDefinition definition : IndustrialRecipeLedger.get().materials) {
            Materials material = get(definition.id);
            String liveTemperature = "n/a";
            // The mask drops alpha, so ARGB 0x80AABBCC is compared as 0xAABBCC against the
            // material's red, green and blue bytes packed the same way.
            int expectedColor = IndustrialMaterialColors.getARGB(definition.id) & 0x00ffffff;
            int materialColor = material.mRGBa[0] << 16 | material.mRGBa[1] << 8 | material.mRGBa[2];
            if (materialColor != expectedColor) {
                throw new IllegalStateException("Unexpected material color: " + definition.id);
            }
            if ("dust".equals(definition.phase)) {
                ItemStack stack = GTOreDictUnificator.get(OrePrefixes.dust, material, 1L);
                if (stack == null || stack.func_77973_b() == null) {
                    throw new IllegalStateException("Missing generated dust: " + definition.id);
                }
                dust++;
            } else {
                // The registry lookup by material name must return this same fluid, and the
                // oredict cell must hold exactly 1000 of it.
                FluidStack stack = "gas".equals(definition.phase) ? material.getGas(1000) : material.getFluid(1000);
                ItemStack cell = GTOreDictUnificator.get(OrePrefixes.cell, material, 1L);
                FluidStack contents = GTUtility.getFluidForFilledItem(cell, true);
                if (stack == null || FluidRegistry.getFluid(definition.name) != stack.getFluid() || contents == null || !contents.isFluidEqual(stack) || contents.amount != 1000) {
                    throw new IllegalStateException("Missing registered fluid or 1000L cell: " + definition.id);
                }
                // Both the registered fluid and the cell's contents must carry the ledger RGB
                // without alpha.
                if (stack.getFluid().getColor() != expectedColor
                    || contents.getFluid().getColor() != expectedColor) {
                    throw new IllegalStateException("Unexpected fluid or filled-cell color: " + definition.id);
                }
                if (stack.getFluid().getTemperature() != definition.temperatureK) {
                    throw new IllegalStateException("Unexpected industrial fluid temperature: " + definition.id);
                }
                // Only fluid and gas entries log a live temperature; dust entries keep `n/a`.
                liveTemperature = Integer.toString(stack.getFluid().getTemperature());
                if ("gas".equals(definition.phase)) gas++; else fluid++;
            }
            GTSteamReborn.LOG.info("[GTSR] industrial material probe: " + definition.id
                + " phase=" + definition.phase + " meta=" + material.mMetaItemSubID
                + " temperatureK=" + liveTemperature + " ok");
        }
        // The summary counts cover only entries that passed every check, since any failure throws
        // before this line.
        GTSteamReborn.LOG.info("[GTSR] industrial live registration audit: dust=" + dust + " gas=" + gas + " fluid=" + fluid);
    }
}
