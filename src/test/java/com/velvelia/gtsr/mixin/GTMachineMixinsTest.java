/*
 * Starts a server once for the class, builds an air compressor and its hatches through
 * MachineFixtures, and drives the compressor's GTSRRedstoneHatchCheck by hand. The begin and
 * finish calls are made around checkStructure, so the test's calls form the outer check and
 * checkStructure's own form the inner one. The second case saves and reloads a machine tile's NBT
 * to follow the terminal identity added to BaseMetaTileEntity.
 */
package com.velvelia.gtsr.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvelia.gtsr.MachineFixtures;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.machine.MTEAirCompressor;
import com.velvelia.gtsr.common.machine.base.MTEGTSRRedstoneHatch;
import com.velvelia.gtsr.common.structure.GTSRRedstoneHatchCheck;
import com.velvelia.gtsr.common.terminal.MachineTerminalIdentity;

import cpw.mods.fml.relauncher.Side;
import gregtech.api.GregTechAPI;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.BaseMetaTileEntity;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * The mixins on GT's machines, as GT's stand-ins honour them. MTEMultiBlockRedstoneLifecycleMixin's check (GT's multiblock base carries it, wrapped around each structure check)
 * when structure checks nest, as TecTech's checkMachine_TT nests one: its begin and finish handlers run around the
 * inner check, whose redstone hatches wait for the outermost finish, which also counts them against the limit.
 */
class GTMachineMixinsTest {
    /**
     * Static, so one directory serves every case in the class; start points the game directory at
     * it.
     */
    @TempDir
    static Path game;

    static World world;

    @BeforeAll
    static void start() throws Exception {
        // Set before the server starts, so the server is started with this directory.
        System.setProperty("minecraft.gameDir", game.toString());
        // One world is shared by both cases, so their machines sit at different x positions.
        world = MinecraftServer.start(Side.SERVER).func_71218_a(0);
        MachineFixtures.hatches();
    }

    @Test
    void nestedStructureChecksBindTheirRedstoneHatchesOnlyAtTheOutermostFinishWithinTheLimit() {
        MTEAirCompressor compressor = MachineFixtures.machine(world, 0, 70, 0, MetaTileEntityID.AIR_COMPRESSOR.ID);
        compressor.construct(MachineFixtures.trigger(1), false);
        IGregTechTileEntity tile = compressor.getBaseMetaTileEntity();
        MachineFixtures.hatch(world, cell(compressor, 0, 2, 0), MachineFixtures.INPUT);
        MachineFixtures.hatch(world, cell(compressor, 2, 2, 0), MachineFixtures.OUTPUT);
        List<MTEGTSRRedstoneHatch> redstone = new ArrayList<>();
        // Four hatches at (0,0,0), (1,0,0), (2,0,0) and (0,0,1): a % 3 gives the first coordinate
        // and a / 3 the third.
        for (int a = 0; a < 4; a++) {
            redstone.add(MachineFixtures.hatch(world, cell(compressor, a % 3, 0, a / 3), MetaTileEntityID.REDSTONE_HATCH.ID));
        }
        // Placed at x 20, away from the compressor, so it joins only through the explicit bind
        // calls.
        IGregTechTileEntity outerHatch = MachineFixtures.place(world, 20, 70, 0, MetaTileEntityID.REDSTONE_HATCH.ID, ForgeDirection.NORTH);
        GTSRRedstoneHatchCheck check = compressor.getGTSRRedstoneHatchCheck();

        // Opening the check first makes checkStructure's own begin and finish the inner pair, so
        // its hatches stay pending.
        check.begin();
        assertTrue(compressor.checkStructure(true, tile));
        assertTrue(check.isChecking());
        for (MTEGTSRRedstoneHatch hatch : redstone) assertNull(hatch.getController(), "pending until the outer check ends");
        // The outermost finish binds the four pending hatches to the compressor.
        check.finish(true);
        for (MTEGTSRRedstoneHatch hatch : redstone) assertSame(compressor, hatch.getController());

        // The outer check's own hatch makes five: a new outer check releases the four, and binds none.
        check.begin();
        for (MTEGTSRRedstoneHatch hatch : redstone) assertNull(hatch.getController());
        assertTrue(compressor.checkStructure(true, tile));
        // bind reports true, yet finish binds none. The limit is counted only at the outermost
        // finish, and there four plus this hatch make five.
        assertTrue(MTEGTSRRedstoneHatch.bind(compressor, outerHatch, (short) 0));
        check.finish(true);
        for (MTEGTSRRedstoneHatch hatch : redstone) assertNull(hatch.getController());

        // With the outer check's hatch alone: bound after a passing inner check, not after a failing one.
        for (int a = 0; a < 4; a++) {
            int[] cell = cell(compressor, a % 3, 0, a / 3);
            world.func_147475_p(cell[0], cell[1], cell[2]);
            world.func_147465_d(cell[0], cell[1], cell[2], GregTechAPI.sBlockCasings1, 10, 2);
        }
        MTEGTSRRedstoneHatch outer = (MTEGTSRRedstoneHatch) outerHatch.getMetaTileEntity();
        // The first pass runs with the structure whole. The second first clears the cell at
        // (1,0,0), so the inner check fails.
        for (boolean whole : new boolean[] {true, false}) {
            if (!whole) {
                int[] casing = cell(compressor, 1, 0, 0);
                world.func_147468_f(casing[0], casing[1], casing[2]);
            }
            check.begin();
            assertTrue(compressor.checkStructure(true, tile) == whole);
            // The result is ignored here, because whether the hatch ends up bound is decided at
            // finish by the inner check's outcome.
            MTEGTSRRedstoneHatch.bind(compressor, outerHatch, (short) 0);
            check.finish(true);
            // The outermost finish ends the checking state whether the inner check passed or
            // failed.
            assertFalse(check.isChecking());
            assertSame(whole ? compressor : null, outer.getController());
        }
    }

    /** MixinBaseMetaTileEntityTerminalIdentity: the identity the terminal history keys a machine by. */
    @Test
    void aMachineTileKeepsItsTerminalIdentityThroughSavingAndGetsANewOneForAnUnreadableOne() {
        BaseMetaTileEntity tile = (BaseMetaTileEntity) MachineFixtures.place(world, 40, 70, 0, MachineFixtures.INPUT,
                ForgeDirection.NORTH);
        // A tile saved before its identity is first asked for carries no identity key.
        NBTTagCompound unasked = new NBTTagCompound();
        tile.func_145841_b(unasked);
        assertFalse(unasked.func_74764_b("gtsr.terminalTargetId"), "none is saved before one is asked for");
        String identity = ((MachineTerminalIdentity) tile).gtsr$terminalTargetIdentity();
        NBTTagCompound saved = new NBTTagCompound();
        tile.func_145841_b(saved);
        // A new tile read from the saved tag takes the same identity back.
        BaseMetaTileEntity loaded = new BaseMetaTileEntity();
        loaded.func_145839_a(saved);
        assertEquals(identity, loaded.gtsr$terminalTargetIdentity());
        // Reading a value that is not a UUID into the same tile gives it a different identity
        // rather than keeping the one it already had.
        saved.func_74778_a("gtsr.terminalTargetId", "not a uuid");
        loaded.func_145839_a(saved);
        assertNotEquals(identity, loaded.gtsr$terminalTargetIdentity());
    }

    static int[] cell(MTEAirCompressor compressor, int a, int b, int c) {
        // Same arguments as SteamHatchesTest.cell, so both classes address the compressor's "main"
        // piece alike. Callers use the three entries as block coordinates.
        return MachineFixtures.cell(compressor, "main", 1, 2, 0, new int[] {a, b, c});
    }
}
