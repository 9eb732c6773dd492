/*
 * Applies lore packets on the client. Each handler captures the client world when the packet
 * arrives and schedules a runnable through the Minecraft instance. That runnable drops the packet
 * unless the world is still the captured one and the local player matches the packet's dimension
 * and player fields. Structure titles go to StructureTitleOverlay. A snapshot with open set starts
 * a journal screen, while any other snapshot only refreshes a journal screen that is already
 * showing.
 */
package com.velvelia.gtsr.client.lore;

import com.cleanroommc.modularui.screen.ModularScreen;
import com.velvelia.gtsr.client.gui.mui2.lore.ProsperityJournalScreen;
import com.velvelia.gtsr.common.dimension.prosperity.lore.LoreNetwork;
import com.velvelia.gtsr.common.dimension.prosperity.lore.LoreRegistry;
import com.velvelia.gtsr.common.gui.mui2.Mui2TerminalRoutes;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;

/** Client receiver for lore snapshots and structure titles. */
@SideOnly(Side.CLIENT)
public final class LoreClient {

    private LoreClient() {}

    public static void receiveTitle(LoreNetwork.StructureTitle title) {
        // Same stale-packet seam as receive(): a queued title delivered after client world swap
        // must not render in the next dimension.
        final Minecraft mc = Minecraft.func_71410_x();
        // Captured before scheduling so the task can tell whether the world changed while it
        // waited in the queue.
        final WorldClient world = mc.field_71441_e;
        mc.func_152344_a(new Runnable() {
            @Override
            public void run() {
                // The explicit null test is needed because, with no world at receipt, a world that
                // is still null would pass the identity comparison.
                if (mc.field_71441_e != world
                        || world == null
                        || mc.field_71439_g == null
                        || mc.field_71439_g.field_71093_bK != title.dimension
                        || !mc.field_71439_g.func_110124_au().equals(title.player)) {
                    return;
                }
                StructureTitleOverlay.show(world, title.key);
            }
        });
    }

    public static void receive(LoreNetwork.Snapshot snapshot) {
        // Guard the async scheduling gap: a snapshot queued before a world change
        // must not be delivered into the next dimension.
        final Minecraft mc = Minecraft.func_71410_x();
        final WorldClient receivingWorld = mc.field_71441_e;
        mc.func_152344_a(new Runnable() {
            @Override
            public void run() {
                if (mc.field_71441_e == null
                        || mc.field_71441_e != receivingWorld
                        || mc.field_71439_g == null
                        || mc.field_71439_g.field_71093_bK != snapshot.dimension
                        || !mc.field_71439_g.func_110124_au().equals(snapshot.player)) {
                    return;
                }
                if (snapshot.open) {
                    // Open snapshots are also dropped unless the player's checked item is
                    // LoreRegistry.journal. The null test comes first so the second call is never
                    // made on null.
                    if (mc.field_71439_g.func_70694_bm() == null
                            || mc.field_71439_g.func_70694_bm().func_77973_b()
                                    != LoreRegistry.journal) {
                        return;
                    }
                    // The flag chooses between the ModularUI screen, which takes the whole
                    // snapshot, and GuiProsperityJournal, which is built from four of its fields.
                    if (Mui2TerminalRoutes.storyScreens) {
                        ProsperityJournalScreen.open(snapshot);
                    } else {
                        mc.func_147108_a(
                                new GuiProsperityJournal(
                                        snapshot.kingUnlocked,
                                        snapshot.progress,
                                        snapshot.sceneEntries,
                                        snapshot.sceneBattles));
                    }
                    // Returning here keeps an open snapshot from also being applied as an update
                    // to the screen it just opened.
                    return;
                }
                // The ModularUI screen is tried first, then the current GUI. If neither journal is
                // showing, the snapshot is discarded.
                ModularScreen current = ModularScreen.getCurrent();
                if (current instanceof ProsperityJournalScreen) {
                    ((ProsperityJournalScreen) current).receive(snapshot);
                } else if (mc.field_71462_r instanceof GuiProsperityJournal) {
                    ((GuiProsperityJournal) mc.field_71462_r).setKingUnlocked(snapshot.kingUnlocked);
                    ((GuiProsperityJournal) mc.field_71462_r).setProgress(snapshot.progress);
                    ((GuiProsperityJournal) mc.field_71462_r).setSceneEntries(snapshot.sceneEntries);
                    ((GuiProsperityJournal) mc.field_71462_r).setSceneBattles(snapshot.sceneBattles);
                }
            }
        });
    }
}
