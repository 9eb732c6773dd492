/*
 * Points the industrial material id file at a temporary file once for the class, then runs the
 * material init against a series of bad files. refused() writes a file, expects the init to throw
 * an IllegalStateException whose message starts with the given text, and checks that the file is
 * unchanged. The cases share the configured file and run in order; the name clash case registers a
 * material, so it comes after the other refusals.
 */
package com.velvelia.gtsr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvelia.gtsr.common.dimension.prosperity.industrial.ProsperityIndustrialMaterials;

import gregtech.api.enums.MaterialBuilder;

/** The saved-id rules GT's material init runs into; each refusal comes before any material or save. */
class ProsperityIndustrialMaterialsRulesTest {
    @TempDir
    static Path dir;
    static File file;

    @BeforeAll
    static void configure() {
        file = dir.resolve("ids.properties").toFile();
        // Called once for the class; theIdFileIsConfiguredOnce relies on this file being the
        // configured one.
        ProsperityIndustrialMaterials.configure(file);
    }

    @Test
    void theIdFileIsConfiguredOnce() {
        // Configuring again with the same file is accepted; only a different file throws.
        ProsperityIndustrialMaterials.configure(file);
        assertThrows(IllegalStateException.class, () -> ProsperityIndustrialMaterials.configure(new File(dir.toFile(), "other")));
    }

    @Test
    void badOrTakenSavedIdsStopTheInitAndLeaveTheFile() throws Exception {
        String valid = "slag=700\nflue_gas=701\nbrine=702\n";
        // 1000 is refused while the other two ids stay valid.
        refused("Invalid or duplicate saved industrial material ID", "slag=1000\nflue_gas=701\nbrine=702\n");
        // A duplicate is refused: slag and brine both claim 700.
        refused("Invalid or duplicate saved industrial material ID", "slag=700\nflue_gas=701\nbrine=700\n");
        // A key missing from the file is refused by name.
        refused("Missing persistent industrial material ID: flue_gas", "slag=700\nbrine=702\n");
        // GT's stone holds 299 and its steel 305.
        refused("Industrial material ID conflict: slag=299 occupied by Stone", "slag=299\nflue_gas=701\nbrine=702\n");
        // A valid industrial set does not excuse an air id that clashes with GT's steel at 305.
        refused("Prosperity air material ID conflict: WastesSigh=305", valid + "air.WastesSigh=305\n");
        // Builds a GT material with the name slag's material would take, so the next init finds
        // the name already in use.
        new MaterialBuilder().setName("prosperity_slag").constructMaterial();
        refused("Industrial material name already occupied: prosperity_slag", valid);
        // After the refused inits, get() throws: no slag material exists.
        assertThrows(IllegalStateException.class, () -> ProsperityIndustrialMaterials.get("slag"));
    }

    private static void refused(String message, String saved) throws Exception {
        Files.writeString(file.toPath(), saved);
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> new ProsperityIndustrialMaterials().onMaterialsInit());
        assertTrue(e.getMessage().startsWith(message), e.getMessage());
        assertEquals(saved, Files.readString(file.toPath()));
    }
}
