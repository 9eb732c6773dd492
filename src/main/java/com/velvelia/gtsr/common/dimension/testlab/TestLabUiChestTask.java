/*
 * Builds the production unsealed-chest inventory panel for a fake player and a chest tile that is
 * never placed, then checks three things: the panel's name, its slot registrations, and that
 * building left the chest's tag unchanged. Everything runs inside start; tick returns the stored
 * result and stop does nothing. Opening the panel, slot transactions and rendering are recorded as
 * NOT_RUN rather than tested.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.cleanroommc.modularui.api.RecipeViewerSettings;
import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.UISettings;
import com.velvelia.gtsr.common.dimension.prosperity.encounter.TileEntityUnsealedChest;
import com.velvelia.gtsr.common.gui.mui2.inventory.UnsealedChestPanel;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.FakePlayerFactory;

final class TestLabUiChestTask implements TestLabTask {
    /**
     * Set by start in each of its three handled outcomes; tick returns it unchanged.
     */
    private TestLabReport.Result result;

    @Override
    public String id() {
        return "ui.terminal.unsealed_chest";
    }

    @Override
    public String displayName() {
        return "Unsealed chest production inventory panel";
    }

    @Override
    public int timeoutTicks() {
        return 100;
    }

    @Override
    public boolean requiresFixtureChunks() {
        // start places no blocks, so no fixture chunks are needed.
        return false;
    }

    @Override
    public void start(WorldServer world, int x, int y, int z) {
        // Runs only in a Test Lab world; anywhere else start throws before doing any work.
        if (!(world.field_73011_w instanceof com.velvelia.gtsr.common.dimension.testlab.TestLabWorldProvider))
            throw new IllegalArgumentException("Not a test lab world");
        Map<String, Object> details = new LinkedHashMap<>();
        List<String> failures = new ArrayList<>();
        details.put("probeCategory", "UI_SERVER");
        details.put("productionFactory", "gtsr:unsealed_chest");
        details.put("fixture", "UNPLACED_REAL_TILE_INVENTORY_WITHOUT_REWARD_OR_VIEWERS");
        // The NOT_RUN entries tell readers of the report which parts of a real open this probe
        // does not test.
        details.put("actualOpenEvidence", "NOT_RUN: production builder only; never invokes factory.open or bypasses permissions");
        details.put("slotTransactionEvidence", "NOT_RUN: real connected player/container, shift/numeric/drag/cursor transactions");
        details.put("lifecycleBoundary", "NOT_RUN: lid/viewer, disconnect, range, destruction and legacy NBT loading");
        details.put("renderEvidence", "NOT_RUN: real Minecraft GL, font, input and full client layout");
        try {
            // The panel is built for a fake player made from the lab owner's profile, so no
            // connected client is needed.
            EntityPlayer player = FakePlayerFactory.get(world,
                new GameProfile(TestLabFixtures.OWNER, "GTSR UI Probe"));
            TileEntityUnsealedChest chest = new TileEntityUnsealedChest();
            chest.func_145834_a(world);
            // The tile gets the probe coordinates directly, so it and the PosGuiData passed below
            // share one position.
            chest.field_145851_c = x;
            chest.field_145848_d = y;
            chest.field_145849_e = z;
            // The tag filled before the build is later compared with one filled after it, to catch
            // the builder changing the chest's state.
            NBTTagCompound before = new NBTTagCompound();
            chest.func_145841_b(before);
            TestLabUiSnapshot.Manager manager = new TestLabUiSnapshot.Manager(player);
            UISettings settings = new UISettings(RecipeViewerSettings.DUMMY);
            long timing = TestLabPerformance.begin();
            ModularPanel panel;
            // end runs in finally so the builder's timing is recorded even when build throws.
            try {
                panel = UnsealedChestPanel.build(new PosGuiData(player, x, y, z), chest, manager, settings);
            } finally {
                TestLabPerformance.end("ui.mui2ProductionBuilder", timing);
            }
            details.put("productionBuilderEvidence", "PASS: actual production UnsealedChestPanel.build returned real panel");
            details.put("actualPanelName", panel.getName());
            if (!"unsealed_chest".equals(panel.getName())) failures.add("Chest panel name mismatch");
            TestLabUiSnapshot.inspect(panel, manager, null, details, failures);
            // Slots are counted by handler key prefix; exactly 54 storage keys and 36 player keys
            // are expected, and any other pair is a failure.
            long storage = manager.handlers.keySet().stream().filter(key -> key.startsWith("unsealed_chest:")).count();
            long inventory = manager.handlers.keySet().stream().filter(key -> key.startsWith("player:")).count();
            details.put("registeredStorageSlots", storage);
            details.put("registeredPlayerSlots", inventory);
            if (storage != 54L || inventory != 36L)
                failures.add("Chest production slots expected 54+36, got " + storage + "+" + inventory);
            NBTTagCompound after = new NBTTagCompound();
            chest.func_145841_b(after);
            details.put("fixtureNbtUnchanged", before.equals(after));
            if (!before.equals(after)) failures.add("Chest builder probe mutated persistent inventory/reward state");
            details.put("failures", failures);
            result = new TestLabReport.Result(failures.isEmpty()
                ? TestLabReport.Status.PASS : TestLabReport.Status.FAIL,
                failures.isEmpty()
                    ? "Production chest tree/sync/slot registration passed; transactions and client rendering NOT_RUN"
                    : String.join("; ", failures), details);
        } catch (LinkageError error) {
            // A LinkageError means the panel classes cannot load on a dedicated server; this is
            // reported as UNSUPPORTED rather than FAIL.
            TestLabUiTask.recordError(details, "linkageError", error);
            result = new TestLabReport.Result(TestLabReport.Status.UNSUPPORTED,
                "Production chest panel cannot link on dedicated server; actual open NOT_RUN", details);
        } catch (Exception | AssertionError error) {
            // Any other exception or assertion error becomes a FAIL carrying the error text;
            // Errors of other kinds propagate out of start.
            TestLabUiTask.recordError(details, "probeError", error);
            result = new TestLabReport.Result(TestLabReport.Status.FAIL,
                "Production chest panel probe failed: " + error, details);
        }
    }

    @Override
    public TestLabReport.Result tick(WorldServer world, int ticks) {
        return result;
    }

    /**
     * start keeps nothing beyond result, so there is nothing to release.
     */
    @Override
    public void stop(WorldServer world) {}
}
