/*
 * Tests the singularity tuning wand from both sides. On the client, using the wand in the air
 * opens a family menu and then a profile menu, and clicks there change the entry and delta index
 * stored on the wand. On the server, WandNet target packets apply the chosen profile to a
 * singularity entangler or a critical loom. target() sends each packet and then ticks twice, so
 * the server's work and its chat reply are finished before any assertion, and lastChat() reads the
 * newest reply. The second test sends profiles of the wrong length, stale profiles, wrong slots,
 * wrong ids and out-of-reach uses, and checks that none of them changes the machine.
 */
package com.velvelia.gtsr.common.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvelia.gtsr.client.gui.wand.GuiTuningWandSelector;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.critical.CriticalMachineState;
import com.velvelia.gtsr.common.gui.mui2.Mui2TerminalRoutes;
import com.velvelia.gtsr.common.items.SingularityTuningWand;
import com.velvelia.gtsr.common.machine.MTECriticalMachine;
import com.velvelia.gtsr.common.machine.base.MTESingularityMachineBase;
import com.velvelia.gtsr.common.network.WandNet;
import com.velvelia.gtsr.common.terminal.TerminalFixture;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.item.ItemStack;
import net.minecraft.util.IChatComponent;

/** Job 3: the tuning wand's menus on the client and its profiles applied on the server. */
class TuningWandTest {
    static TerminalFixture f;

    @BeforeAll
    static void start() throws Exception {
        f = new TerminalFixture("Tuner");
    }

    /** The wand used on the machine, as WandClient.useTarget sends it (mode 0 with Alt held, 2 sneaking, else 1). */
    static void target(IGregTechTileEntity tile, int mode) {
        // Sends the tile's block coordinates, 0, its meta tile id, the mode and the value from the
        // player's inventory field. The second test puts other values in the id and last positions
        // to show that mismatched packets are ignored.
        WandNet.sendTarget(tile.getXCoord(), tile.getYCoord(), tile.getZCoord(), 0, tile.getMetaTileID(), mode,
            f.player.field_71071_by.field_70461_c);
        // Two ticks let the server handle the packet and send its reply before the caller asserts.
        f.tick(2);
    }

    static String lastChat() {
        List<IChatComponent> chat = f.player.chatMessages();
        // Reads the last message only; an empty chat list would throw here.
        return chat.get(chat.size() - 1).func_150260_c();
    }

    @Test
    void profilesChosenInTheMenusApplyTheSingularityStepsAndTheConstructionDebug() {
        // Each test puts the player next to its own pair of machines, so the two tests never touch
        // each other's entangler or loom.
        f.player.func_70107_b(0.5, 65, 0.5);
        IGregTechTileEntity entangler = f.place(MetaTileEntityID.STEAM_SINGULARITY_ENTANGLER, 3, 64, 0);
        IGregTechTileEntity loom = f.place(MetaTileEntityID.CRITICAL_LOOM, -3, 64, 0);
        MTESingularityMachineBase singularity = (MTESingularityMachineBase) entangler.getMetaTileEntity();
        ItemStack wand = f.hold(GTSRItemList.SingularityTuningWand.get(1));
        // Set to true here so the loom's construction debug is allowed. The second test sets it to
        // false and gets "gtsr.wand.debug.denied".
        f.player.field_71075_bZ.field_75098_d = true;

        // In the air (on the client): the family list; a family opens its air profile, whose choices the wand keeps.
        Minecraft mc = Minecraft.func_71410_x();
        // Uses the held item against the client world and player directly, which is what opens the
        // air menu checked next.
        mc.field_71439_g.func_70694_bm().func_77973_b().func_77659_a(mc.field_71439_g.func_70694_bm(), mc.field_71441_e,
            mc.field_71439_g);
        assertEquals("wand_families", f.panel());
        f.click("wand.family.singularity");
        assertEquals("wand_profile", f.panel());
        f.click("wand.choice.entry");
        // The entry choice is stored on the wand as index 1; "instability" is the assertion
        // message.
        assertEquals(1, SingularityTuningWand.getSelectedEntry(wand), "instability");

        // On the machine: the profile screen for its family; the step chosen there is kept, a use applies it.
        target(entangler, 0);
        assertEquals("wand_profile", f.panel());
        f.click("wand.choice.delta");
        assertEquals(1, SingularityTuningWand.getSelectedDeltaIndex(wand));
        // Two mode-1 uses each add DELTA_STEPS[1], so instability reaches 2 * DELTA_STEPS[1].
        target(entangler, 1);
        target(entangler, 1);
        assertEquals(2 * SingularityTuningWand.DELTA_STEPS[1], singularity.mInstability);
        // A mode-2 use takes one step back off, which leaves DELTA_STEPS[1].
        target(entangler, 2);
        assertEquals(SingularityTuningWand.DELTA_STEPS[1], singularity.mInstability, "sneaking lowers it");
        // The chat reply names the entry and the signed step that was just applied.
        assertTrue(lastChat().startsWith("gtsr.wand.entry.instability -5"), lastChat());

        // The construction profile applies at once; a sneaking use resets it.
        CriticalMachineState state = ((MTECriticalMachine) loom.getMetaTileEntity()).getCriticalState();
        // Mode 0 on the loom opens its profile screen; clicking speed applies at once, with no
        // further use needed.
        target(loom, 0);
        f.click("wand.choice.speed");
        assertEquals(1, state.getConstructionDebugSpeed());
        assertEquals("gtsr.wand.debug.applied", lastChat());
        // A mode-2 use resets the debug speed to 0 and reports the reset.
        target(loom, 2);
        assertEquals(0, state.getConstructionDebugSpeed());
        assertEquals("gtsr.wand.debug.reset", lastChat());
        f.close();

        // With toolMenus off, the same use opens GuiTuningWandSelector instead. The flag is
        // restored before the assertion so that later code sees it on again.
        Mui2TerminalRoutes.toolMenus = false;
        mc.field_71439_g.func_70694_bm().func_77973_b().func_77659_a(mc.field_71439_g.func_70694_bm(), mc.field_71441_e,
            mc.field_71439_g);
        Mui2TerminalRoutes.toolMenus = true;
        assertTrue(mc.field_71462_r instanceof GuiTuningWandSelector);
        mc.func_147108_a(null);
    }

    @Test
    void theWandRefusesTearOnAnEntanglerDebugWithoutCreativeAndUsesItDoesNotMake() {
        f.player.func_70107_b(40.5, 65, 0.5);
        IGregTechTileEntity entangler = f.place(MetaTileEntityID.STEAM_SINGULARITY_ENTANGLER, 42, 64, 0);
        IGregTechTileEntity loom = f.place(MetaTileEntityID.CRITICAL_LOOM, 38, 64, 0);
        MTESingularityMachineBase singularity = (MTESingularityMachineBase) entangler.getMetaTileEntity();
        ItemStack wand = f.hold(GTSRItemList.SingularityTuningWand.get(1));
        f.player.field_71075_bZ.field_75098_d = false;
        // An air profile of the wrong length is not kept; tear is the compressor's alone.
        WandNet.sendAirProfile("singularity", new int[] {2});
        f.tick(2);
        assertEquals(0, SingularityTuningWand.getSelectedEntry(wand));
        // This two-value profile is kept. The mode-1 use after it is then refused with no_tear,
        // and mTear stays at 0.
        WandNet.sendAirProfile("singularity", new int[] {2, 3});
        f.tick(2);
        target(entangler, 1);
        assertEquals("gtsr.wand.no_tear", lastChat());
        assertEquals(0, singularity.mTear);
        target(loom, 1);
        assertEquals("gtsr.wand.debug.denied", lastChat(), "construction debug is a creative player's");

        // Another slot, another machine's id, out of reach: nothing happens; a profile for an older screen is dropped.
        WandNet.sendAirProfile("singularity", new int[] {0, 3});
        f.tick(2);
        // The chat size is recorded so the three ignored uses below can be shown to add no
        // message.
        int chat = f.player.chatMessages().size();
        // The last argument is 5 instead of the held value, so this use does not match the held
        // wand.
        WandNet.sendTarget(42, 64, 0, 0, entangler.getMetaTileID(), 1, 5);
        // The loom's id is sent with the entangler's coordinates, so the id does not match the
        // block there.
        WandNet.sendTarget(42, 64, 0, 0, loom.getMetaTileID(), 1, 0);
        // The player moves to x 100.5, far from the entangler at x 42, for one use and then comes
        // back.
        f.player.func_70107_b(100.5, 65, 0.5);
        target(entangler, 1);
        f.player.func_70107_b(40.5, 65, 0.5);
        f.tick(2);
        assertEquals(chat, f.player.chatMessages().size());
        // None of the three ignored uses changed mOverlimit.
        assertEquals(0, singularity.mOverlimit);
        // Opening both machines' profile screens in turn means that a later profile aimed at
        // screen 1 is an older one.
        target(entangler, 0);
        f.close();
        target(loom, 0);
        f.close();
        // As the comment above says, this profile for an older screen is dropped, so the delta
        // index keeps the 3 from the {0, 3} air profile.
        WandNet.sendProfile(1, new int[] {0, 0});
        f.tick(2);
        assertEquals(3, SingularityTuningWand.getSelectedDeltaIndex(wand));
    }
}
