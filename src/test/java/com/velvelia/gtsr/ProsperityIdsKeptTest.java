/*
 * Writes a saved id file under a temporary game directory, starts the server with that directory,
 * and checks that the industrial and air materials got the saved sub ids. The last check compares
 * the file text exactly, so a start that rewrote the file would fail it, even with the same ids.
 */
package com.velvelia.gtsr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvelia.gtsr.common.dimension.prosperity.air.GTSRProsperityAirMaterials;
import com.velvelia.gtsr.common.dimension.prosperity.industrial.ProsperityIndustrialMaterials;

import cpw.mods.fml.relauncher.Side;
import net.minecraft.server.MinecraftServer;

/** A start finds the ids an earlier start saved, keeps them, and leaves the file as it was. */
class ProsperityIdsKeptTest {
    @Test
    void savedIndustrialAndAirIdsAreKeptAcrossStarts(@TempDir Path game) throws Exception {
        Path file = game.resolve("config/gtsr/industrial_material_ids.properties");
        Files.createDirectories(file.getParent());
        // Three industrial keys and seven air keys, the air ones carrying the air. prefix: 500 to
        // 502 and 510 to 516.
        String saved = "slag=500\nflue_gas=501\nbrine=502\nair.WastesSigh=510\nair.ThickGrease=511\nair.MetalGrit=512\n"
                + "air.UmbralMire=513\nair.SanzuResidualSteam=514\nair.AbyssalObsession=515\nair.WitheredBreath=516\n";
        Files.writeString(file, saved);
        // Set before start() so that the start finds the file under the temporary directory.
        System.setProperty("minecraft.gameDir", game.toString());
        MinecraftServer.start(Side.SERVER);
        assertEquals(500, ProsperityIndustrialMaterials.get("slag").mMetaItemSubID);
        assertEquals(502, ProsperityIndustrialMaterials.get("brine").mMetaItemSubID);
        assertEquals(516, GTSRProsperityAirMaterials.WitheredBreath.mMetaItemSubID);
        assertEquals(saved, Files.readString(file));
    }
}
