package com.velvelia.gtsr.client.machinevisual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velvelia.gtsr.MachineFixtures;
import com.velvelia.gtsr.client.workeffects.CloudParticleQueue;
import com.velvelia.gtsr.client.workeffects.WorkEffectRenderer;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.machinevisual.MachineVisualHost;
import com.velvelia.gtsr.common.machinevisual.MachineVisualNetwork;
import com.velvelia.gtsr.common.machinevisual.MachineVisualSnapshot;
import com.velvelia.gtsr.common.workeffects.WorkEffectDefinition;
import com.velvelia.gtsr.common.workeffects.WorkEffectDefinitions;
import com.velvelia.gtsr.config.Config;
import com.velvelia.gtsr.main.GTSteamReborn;

import cpw.mods.fml.relauncher.Side;
import gregtech.api.GregTechAPI;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.BaseMetaTileEntity;
import gregtech.api.metatileentity.implementations.MTEBasicTank;
import gregtech.api.metatileentity.implementations.MTEEnhancedMultiBlockBase;
import gregtech.api.metatileentity.implementations.MTEHatchEnergy;
import gregtech.api.util.GTModHandler;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.EntityFX;
import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/** Machine visuals and work effects from the client start: a kinetic array and a brick blast furnace at work. */
class MachineVisualClientTest {
    static MinecraftServer server;
    static World world;
    static EntityPlayerMP player;
    static MTEEnhancedMultiBlockBase<?> kinetic, brick;
    static MTEHatchEnergy energy;
    static IInventory brickBus;
    static MachineVisualHost kineticHost, brickHost;

    @BeforeAll
    static void start() throws Exception {
        server = MinecraftServer.start(Side.CLIENT);
        world = server.func_71218_a(0);
        player = server.addPlayer("Viewer");
        MachineFixtures.hatches();
        kinetic = build(MetaTileEntityID.KINETIC_PROCESSING_ARRAY, 0, 1, 6, 6, 5, new int[] {0, 7, 0, 1081},
                new int[] {1, 7, 0, MetaTileEntityID.PRESSURE_STEAM_HATCH.ID}, new int[] {2, 7, 0, MachineFixtures.INPUT_BUS},
                new int[] {3, 7, 0, MachineFixtures.OUTPUT_BUS});
        energy = (MTEHatchEnergy) hatch(kinetic, 6, 6, 5, 0, 7, 0);
        ((IInventory) kinetic.getBaseMetaTileEntity()).func_70299_a(1, GregTechAPI.METATILEENTITIES[1150].getStackForm(2));
        ((IInventory) hatch(kinetic, 6, 6, 5, 2, 7, 0)).func_70299_a(0, new ItemStack(Blocks.field_150366_p, 64, 0));
        ((MTEBasicTank) hatch(kinetic, 6, 6, 5, 1, 7, 0)).fill(ForgeDirection.UNKNOWN, GTModHandler.getSuperHeatedSteam(200_000), true);
        brick = build(MetaTileEntityID.REINFORCED_BRICK_BLAST_FURNACE, 12, 1, 1, 3, 0, new int[] {0, 3, 0, MachineFixtures.INPUT_BUS},
                new int[] {2, 3, 0, MachineFixtures.OUTPUT_BUS});
        brickBus = (IInventory) hatch(brick, 1, 3, 0, 0, 3, 0);
        player.func_70634_a(6.5, 104, 6.5);
        tick(100, false);
        for (MTEEnhancedMultiBlockBase<?> machine : List.of(kinetic, brick)) {
            machine.getBaseMetaTileEntity().disableWorking();
            machine.getBaseMetaTileEntity().enableWorking();
        }
        kineticHost = clientHost(kinetic);
        brickHost = clientHost(brick);
    }

    static MTEEnhancedMultiBlockBase<?> build(MetaTileEntityID id, int x, int tier, int a, int b, int c, int[]... ports) {
        MTEEnhancedMultiBlockBase<?> machine = MachineFixtures.machine(world, x, 100, 0, id.ID);
        machine.construct(MachineFixtures.trigger(tier), false);
        for (int[] port : ports) MachineFixtures.hatch(world, MachineFixtures.cell(machine, "main", a, b, c, port), port[3]);
        assertTrue(machine.checkStructure(true, machine.getBaseMetaTileEntity()), id + " forms");
        return machine;
    }

    static Object hatch(MTEEnhancedMultiBlockBase<?> machine, int a, int b, int c, int... abc) {
        int[] cell = MachineFixtures.cell(machine, "main", a, b, c, abc);
        return ((IGregTechTileEntity) world.func_147438_o(cell[0], cell[1], cell[2])).getMetaTileEntity();
    }

    /** The client's own copy of the machine, as its world holds it. */
    static MachineVisualHost clientHost(MTEEnhancedMultiBlockBase<?> machine) {
        IGregTechTileEntity base = machine.getBaseMetaTileEntity();
        return (MachineVisualHost) ((IGregTechTileEntity) Minecraft.func_71410_x().field_71441_e
                .func_147438_o(base.getXCoord(), base.getYCoord(), base.getZCoord())).getMetaTileEntity();
    }

    /** Server ticks; the client sees the machines each frame as their renderer would. */
    static void tick(int ticks, boolean observe) throws InterruptedException {
        for (int i = 0; i < ticks; i++) {
            if (observe) for (MachineVisualHost host : List.of(kineticHost, brickHost)) GTSteamReborn.proxy.observeMachineVisual(host, 0L);
            ((BaseMetaTileEntity) energy.getBaseMetaTileEntity()).setStoredEU(10_000);
            server.tick();
            if (observe) Thread.sleep(2);
        }
    }

    static List<EntityFX> particlesNear(MTEEnhancedMultiBlockBase<?> machine) {
        IGregTechTileEntity base = machine.getBaseMetaTileEntity();
        List<EntityFX> near = new ArrayList<>();
        for (EntityFX fx : Minecraft.func_71410_x().field_71452_i.particles()) {
            if (fx.func_70092_e(base.getXCoord(), base.getYCoord(), base.getZCoord()) < 100) near.add(fx);
        }
        return near;
    }

    /**
     * Job 1: the observed kinetic array subscribes on gtsr_workvis; its frames reach the client's copy, which works and
     * moves its hammers (the one group whose sweep is clear) at the configured quality, out of the chunk mesh while they
     * move; OFF stops them and the next section build puts them back.
     */
    @Test
    void visualStateReachesTheClientAndMovesAtTheConfiguredQuality() throws Exception {
        tick(30, true);
        MachineVisualSnapshot snapshot = MachineVisualClient.snapshot(kineticHost);
        assertEquals(MetaTileEntityID.KINETIC_PROCESSING_ARRAY.ID, snapshot.registryId);
        assertTrue(snapshot.formed() && snapshot.working() && snapshot.motionShape());
        assertTrue(MachineVisualClient.isAnimating(kineticHost));
        assertEquals(MachineVisualClient.Quality.STANDARD, MachineVisualClient.quality());
        assertEquals(1, MachineVisualClient.safeGroupMask(kineticHost), "the hammers move; the line shaft's sweep is blocked");
        long time = MachineVisualClient.decorativeTime(kineticHost);
        double hammer = kineticHost.visualDefinition().groups.get(0).sample(time);
        assertTrue(time > 0 && hammer <= 0 && hammer >= -0.5);
        assertEquals(0, MachineVisualClient.safeGroupMask(brickHost), "no motion groups");
        rebuildHammers();
        assertTrue(hammersHidden(), "moving cells stay out of the sections' mesh");

        MachineVisualClient.setQuality(MachineVisualClient.Quality.OFF);
        tick(2, true);
        assertFalse(MachineVisualClient.isFresh(kineticHost));
        assertEquals(0, MachineVisualClient.safeGroupMask(kineticHost));
        assertEquals(0, MachineVisualClient.decorativeTime(kineticHost));
        MachineVisualClient.setQuality(MachineVisualClient.Quality.STANDARD);
        tick(2, true);
        assertEquals(0, MachineVisualClient.safeGroupMask(kineticHost), "restoring until the mesh has them again");
        rebuildHammers();
        assertFalse(hammersHidden());
        tick(2, true);
        assertEquals(1, MachineVisualClient.safeGroupMask(kineticHost));
    }

    /**
     * The chunk renderer rebuilds the hammers' sections as the WorldRenderer mixin's hooks frame it (begin, the blocks
     * through RenderBlocks and its mixin, finish, upload).
     */
    static void rebuildHammers() {
        World client = Minecraft.func_71410_x().field_71441_e;
        MachineVisualClient.Entry entry = MachineVisualClient.entry(kineticHost);
        Map<String, List<int[]>> sections = new LinkedHashMap<>();
        for (var hammer : kineticHost.visualDefinition().groups.get(0).members) {
            int[] at = entry.at(hammer.x, hammer.y, hammer.z);
            sections.computeIfAbsent((at[0] >> 4) + ":" + (at[1] >> 4) + ":" + (at[2] >> 4), key -> new ArrayList<>()).add(at);
        }
        for (List<int[]> cells : sections.values()) {
            Object section = new Object();
            int[] origin = cells.get(0);
            MachineVisualVisibility.beginSection(section, client, origin[0] & ~15, origin[1] & ~15, origin[2] & ~15);
            MachineVisualVisibility.beginBuild(section, client);
            Tessellator.field_78398_a.func_78382_b();
            for (int[] at : cells) new RenderBlocks(client).func_147805_b(client.func_147439_a(at[0], at[1], at[2]), at[0], at[1], at[2]);
            Tessellator.field_78398_a.func_78381_a();
            MachineVisualVisibility.finishBuild(section, section);
            MachineVisualVisibility.endBuild();
            MachineVisualVisibility.uploaded(section);
        }
    }

    static boolean hammersHidden() {
        MachineVisualClient.Entry entry = MachineVisualClient.entry(kineticHost);
        for (var hammer : kineticHost.visualDefinition().groups.get(0).members) {
            int[] at = entry.at(hammer.x, hammer.y, hammer.z);
            if (!MachineVisualVisibility.uploadedHidden(entry, at[0], at[1], at[2])) return false;
        }
        return true;
    }

    /**
     * Job 2: each machine's effects are its own type's; the kinetic array's chimneys and the furnace's stack smoke while
     * they work, the furnace's stops when its batch is done.
     */
    @Test
    void workEffectsFollowTheMachineTypeWhileItWorks() throws Exception {
        assertSame(WorkEffectDefinitions.KINETIC_PROCESSING_ARRAY, WorkEffectDefinitions.forHost(kineticHost));
        assertSame(WorkEffectDefinitions.REINFORCED_BRICK_BLAST_FURNACE, WorkEffectDefinitions.forHost(brickHost));
        Object[][] families = {{MetaTileEntityID.LARGE_STEAM_FURNACE, WorkEffectDefinitions.LARGE_STEAM_FURNACE},
            {MetaTileEntityID.CRUST_STEAM_BORER, WorkEffectDefinitions.CRUST_STEAM_BORER},
            {MetaTileEntityID.VEIN_STEAM_PYROLYZER, WorkEffectDefinitions.VEIN_STEAM_PYROLYZER},
            {MetaTileEntityID.LARGE_COKE_OVEN, WorkEffectDefinitions.LARGE_COKE_OVEN},
            {MetaTileEntityID.SIEMENS_MARTIN_FURNACE, WorkEffectDefinitions.SIEMENS_MARTIN_FURNACE},
            {MetaTileEntityID.LARGE_GEOTHERMAL_STEAM_BOILER, WorkEffectDefinitions.LARGE_GEOTHERMAL_STEAM_BOILER},
            {MetaTileEntityID.LARGE_SOLAR_OVERPRESSURE_ARRAY, WorkEffectDefinitions.LARGE_SOLAR_OVERPRESSURE_ARRAY},
            {MetaTileEntityID.AIR_COMPRESSOR, null}};
        for (Object[] family : families) {
            assertSame(family[1], WorkEffectDefinitions.forHost(
                    (MachineVisualHost) GregTechAPI.METATILEENTITIES[((MetaTileEntityID) family[0]).ID]), family[0].toString());
        }
        int idle = particlesNear(brick).size();
        tick(20, true);
        assertEquals(idle, particlesNear(brick).size(), "no batch yet");
        brickBus.func_70299_a(0, new ItemStack(Items.field_151042_j));
        brickBus.func_70299_a(1, new ItemStack(Items.field_151044_h));
        for (int i = 0; i < 120 && brick.mMaxProgresstime == 0; i++) tick(1, true);
        int kineticBefore = particlesNear(kinetic).size(), brickBefore = particlesNear(brick).size();
        tick(30, true);
        assertTrue(particlesNear(kinetic).size() >= kineticBefore + 8, "four chimneys every 10 ticks");
        List<EntityFX> smoke = particlesNear(brick);
        assertTrue(smoke.size() >= brickBefore + 2, "one cloud every 10 ticks");
        IGregTechTileEntity base = brick.getBaseMetaTileEntity();
        for (EntityFX fx : smoke) assertEquals(base.getYCoord() + 3 + 0.5 + 0.55, fx.field_70163_u, 1e-9, "above its stack");
        for (int i = 0; i < 400 && brick.mMaxProgresstime > 0; i++) tick(1, true);
        tick(1, true);
        int done = particlesNear(brick).size();
        tick(30, true);
        assertEquals(done, particlesNear(brick).size(), "the batch is done");
    }

    /** A quality must name a constant exactly; the budgets follow it, and held motion rotates only past its lease. */
    @Test
    void qualityNamesAndMotionBudgets() {
        String configured = Config.machineVisualQuality;
        try {
            for (String bad : new String[] {"ULTRA", "standard"}) {
                Config.machineVisualQuality = bad;
                assertThrows(IllegalArgumentException.class, MachineVisualClient::register);
            }
        } finally {
            Config.machineVisualQuality = configured;
        }
        assertEquals(List.of(0, 128, 4096, 4096), List.of(MachineVisualClient.memberLimit(0), MachineVisualClient.memberLimit(1),
                MachineVisualClient.memberLimit(2), MachineVisualClient.memberLimit(3)));
        assertEquals(List.of(0, 16, 64, 128), List.of(MachineVisualClient.groupLimit(0), MachineVisualClient.groupLimit(1),
                MachineVisualClient.groupLimit(2), MachineVisualClient.groupLimit(3)));
        int[] members = {100, 100, 100};
        int[] groups = {1, 1, 1};
        long[] grants = {5, Long.MIN_VALUE, 3};
        long[] lease = {50, 0, 0};
        boolean[] showing = {true, false, false};
        // Host 0 holds 100 members within its lease; of the two waiting, the one never granted goes first.
        boolean[] within = MachineVisualClient.selectAdmissions(128, 16, 100, 1, members, groups, new int[] {0, 100, 100},
                new int[] {0, 1, 1}, grants, lease, showing, 10);
        assertEquals("[true, false, false]", Arrays.toString(within));
        boolean[] expired = MachineVisualClient.selectAdmissions(128, 16, 100, 1, members, groups, new int[] {0, 100, 100},
                new int[] {0, 1, 1}, grants, lease, showing, 60);
        assertEquals("[false, false, false]", Arrays.toString(expired), "past its lease, held until restored");
        boolean[] released = MachineVisualClient.selectAdmissions(128, 16, 0, 0, members, groups, members, groups, grants, lease,
                new boolean[3], 60);
        assertEquals("[false, true, false]", Arrays.toString(released));
        boolean[] overBudget = MachineVisualClient.selectAdmissions(128, 16, 200, 1, members, groups, new int[] {0, 100, 100},
                new int[] {0, 1, 1}, grants, lease, showing, 10);
        assertFalse(overBudget[0], "held costs past the limit keep nothing");
    }

    /** Frames of the wrong size or range are refused on reading; a frame for another subscription is rejected on the client. */
    @Test
    void framesAndSubscriptionsOutOfRangeAreRefused() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> MachineVisualSnapshot.read(Unpooled.buffer(99).writeZero(99)));
        assertThrows(IllegalArgumentException.class, () -> MachineVisualSnapshot.read(frame(7, 7, 5, 0L)), "progress past duration");
        assertThrows(IllegalArgumentException.class, () -> MachineVisualSnapshot.read(frame(0, 16, 0, 0L)), "unknown flag");
        ByteBuf subscribe = Unpooled.buffer().writeInt(0).writeInt(0).writeInt(256).writeInt(0).writeLong(1L);
        assertThrows(IllegalArgumentException.class,
                () -> new MachineVisualNetwork.Subscribe().fromBytes(subscribe));
        tick(2, true);
        long rejected = MachineVisualClient.framesRejected;
        MachineVisualClient.receive(MachineVisualSnapshot.read(frame(0, 7, 0, 42L)));
        tick(1, true);
        assertEquals(rejected + 1, MachineVisualClient.framesRejected, "another subscription's nonce");
    }

    /** A frame of the kinetic array's controller: progress, flags, duration and nonce as given. */
    static ByteBuf frame(int progress, int flags, int duration, long nonce) {
        IGregTechTileEntity base = kinetic.getBaseMetaTileEntity();
        return Unpooled.buffer().writeInt(0).writeInt(base.getXCoord()).writeInt(base.getYCoord()).writeInt(base.getZCoord())
                .writeInt(MetaTileEntityID.KINETIC_PROCESSING_ARRAY.ID).writeInt(kineticHost.getExtendedFacing().getIndex())
                .writeInt(flags).writeInt(progress).writeInt(duration).writeLong(1L).writeLong(nonce).writeLong(1L)
                .writeLong(kineticHost.visualDefinition().revision).writeLong(1L).writeLong(0L).writeLong(0L).writeLong(0L);
    }

    /** The queue caps one owner at four particles a tick and spawns none at the minimal particle setting or for a dead owner. */
    @Test
    void cloudQueueCapsOwnersAndHonoursSettings() throws Exception {
        List<WorkEffectDefinition.Emitter> stack = WorkEffectDefinitions.REINFORCED_BRICK_BLAST_FURNACE.emitters();
        int before = particlesNear(brick).size();
        CloudParticleQueue.submit(brickHost, brickHost.getExtendedFacing(), stack, 7, 1.0F);
        tick(1, false);
        assertEquals(before + 4, particlesNear(brick).size());
        Minecraft.func_71410_x().field_71474_y.field_74362_aa = 2;
        CloudParticleQueue.submit(brickHost, brickHost.getExtendedFacing(), stack, 2, 1.0F);
        tick(1, false);
        Minecraft.func_71410_x().field_71474_y.field_74362_aa = 0;
        assertEquals(before + 4, particlesNear(brick).size());
        // The server's machine is no owner live in the client's world.
        CloudParticleQueue.submit(brick, brickHost.getExtendedFacing(), stack, 2, 0.5F);
        tick(1, false);
        assertEquals(before + 4, particlesNear(brick).size());
        CloudParticleQueue.submit(brickHost, brickHost.getExtendedFacing(), stack, 1, 0.5F);
        tick(1, false);
        List<EntityFX> near = particlesNear(brick);
        assertEquals(0.5F, near.get(near.size() - 1).scale(), "a scaled cloud");
    }

    /**
     * The firebox grate's openings are the near-black grey pixels under the grate's foreground in every frame of the
     * casing's texture; frames must be square and a missing texture fails the reload.
     */
    @Test
    void fireboxGrateOpeningsFromTheTextures() {
        String casings = "gregtech:textures/blocks/iconsets/MACHINE_CASING_FIREBOX_";
        Map<String, BufferedImage> images = new HashMap<>();
        images.put("gtsr:workeffects/firebox_grate.png", image(16, 16, null));
        images.put(casings + "BRONZE.png", image(16, 32, new int[] {3, 5, 6, 8, 0, 1}));
        images.put(casings + "STEEL.png", image(16, 32, new int[] {3, 5, 6, 8, 0}));
        WorkEffectRenderer renderer = new WorkEffectRenderer();
        renderer.func_110549_a(resources(images));
        String diagnostics = WorkEffectRenderer.diagnostics();
        assertTrue(diagnostics.contains("bronzeOpenings=1") && diagnostics.contains("steelOpenings=0"), diagnostics);
        images.put(casings + "STEEL.png", image(16, 20, null));
        assertThrows(IllegalArgumentException.class, () -> renderer.func_110549_a(resources(images)));
        images.remove("gtsr:workeffects/firebox_grate.png");
        assertThrows(IllegalStateException.class, () -> renderer.func_110549_a(resources(images)));
    }

    /** An opaque grey image with, if given, a near-black rectangle (x0, y0, x1, y1) in the frames listed after it. */
    static BufferedImage image(int width, int height, int[] dark) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                boolean inDark = false;
                for (int f = 4; dark != null && f < dark.length; f++) {
                    int frameY = y - dark[f] * width;
                    inDark |= x >= dark[0] && x < dark[2] && frameY >= dark[1] && frameY < dark[3];
                }
                image.setRGB(x, y, inDark ? 0xFF101010 : 0xFF707070);
            }
        }
        return image;
    }

    static IResourceManager resources(Map<String, BufferedImage> images) {
        return location -> {
            BufferedImage found = images.get(location.toString());
            if (found == null) throw new FileNotFoundException(location.toString());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(found, "png", bytes);
            return () -> new ByteArrayInputStream(bytes.toByteArray());
        };
    }
}
