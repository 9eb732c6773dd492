/*
 * Builds Critical machines for the tests. A fixture places a Critical Loom at (x, 64, z), makes a
 * new player its owner and constructs the loom's structure. withHatches then adds an input bus, a
 * Critical ME input hatch and an energy hatch on the loom's ports. build configures a target and
 * drives it until it stands; before each server tick, supply refills the EU, items and fluids the
 * job still lists as missing, so construction never stalls on cost. Afterwards main, cell and
 * install find or add blocks of the target through the state's block-to-world mapping, and tick
 * advances the server.
 */
package com.velvelia.gtsr.critical;

import java.nio.file.Files;

import com.velvelia.gtsr.MachineFixtures;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.critical.CriticalGeometry;
import com.velvelia.gtsr.common.critical.CriticalLoomStructure;
import com.velvelia.gtsr.common.critical.CriticalMachineKind;
import com.velvelia.gtsr.common.critical.CriticalMachineState;
import com.velvelia.gtsr.common.critical.CriticalStructures;
import com.velvelia.gtsr.common.critical.CriticalTier;
import com.velvelia.gtsr.common.machine.MTECriticalMachine;
import com.velvelia.gtsr.common.machine.hatch.critical.MTEHatchCriticalInputME;

import appeng.api.config.Actionable;
import appeng.api.networking.storage.IStorageGrid;
import appeng.me.Grid;
import appeng.util.item.AEFluidStack;
import gregtech.api.GregTechAPI;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchEnergy;
import gregtech.api.metatileentity.implementations.MTEHatchInput;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;
import cpw.mods.fml.relauncher.Side;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

/**
 * A Critical Loom placed and hand-built in the overworld with an input bus, a Critical ME input hatch (its own AE
 * grid) and a UHV energy hatch on its ports, driven until its target stands, paying every cost from those.
 */
final class CriticalFixture {
    /**
     * Meta tile id under which the fixture registers its own UHV energy hatch when that slot is
     * still empty.
     */
    static final int UHV_ENERGY = 31050;

    final MinecraftServer server;
    final World world;
    final EntityPlayerMP player;
    final IGregTechTileEntity loomTile;
    final MTECriticalMachine loom;
    final CriticalMachineState state;
    MTEHatchInputBus bus;
    MTEHatchCriticalInputME me;
    MTEHatchEnergy energy;
    Grid grid;

    /** Starts a server in a new game folder (the mod's own chunk limits, 64 chunks a ticket, hold its footprint). */
    static MinecraftServer start() throws Exception {
        return start(Side.SERVER);
    }

    /** The same start on this side (a client start's first player is the client's). */
    static MinecraftServer start(Side side) throws Exception {
        // The game folder must be set before the server starts; each start gets a new, empty
        // temporary directory.
        System.setProperty("minecraft.gameDir", Files.createTempDirectory("critical").toString());
        return MinecraftServer.start(side);
    }

    CriticalFixture(MinecraftServer server, int x, int z) {
        this(server, server.func_71218_a(0), x, z);
    }

    CriticalFixture(MinecraftServer server, World world, int x, int z) {
        this.server = server;
        this.world = world;
        // The name includes x, so fixtures at different x on one server get different players and
        // owners.
        player = server.addPlayer("Builder" + x);
        player.field_71075_bZ.field_75098_d = true;
        MachineFixtures.hatches();
        // The null check means only the first fixture in a run constructs this hatch.
        if (GregTechAPI.METATILEENTITIES[UHV_ENERGY] == null) new MTEHatchEnergy(UHV_ENERGY, "hatch.energy.uhv", "UHV", 9);
        loomTile = MachineFixtures.place(world, x, 64, z, MetaTileEntityID.CRITICAL_LOOM.ID, ForgeDirection.NORTH);
        // Placed by the player: the machine is theirs.
        loomTile.setOwnerName(player.func_70005_c_());
        loomTile.setOwnerUuid(player.func_110124_au());
        loom = (MTECriticalMachine) loomTile.getMetaTileEntity();
        state = loom.getCriticalState();
        // Raises the loom's own structure in the world; the hatches added later go on its ports.
        loom.construct(MachineFixtures.trigger(1), false);
    }

    /** The loom's hatches on its first three ports; the grid powered. */
    CriticalFixture withHatches() throws Exception {
        // Hatch positions of the loom's structure, in voxel order, mapped to world coordinates.
        // withHatches uses the first three, so the loom needs at least three.
        int[][] ports = loomPorts();
        bus = MachineFixtures.machine(world, ports[0][0], ports[0][1], ports[0][2], MachineFixtures.INPUT_BUS);
        me = MachineFixtures.machine(world, ports[1][0], ports[1][1], ports[1][2], MetaTileEntityID.HATCH_CRITICAL_INPUT_ME.ID);
        energy = MachineFixtures.machine(world, ports[2][0], ports[2][1], ports[2][2], UHV_ENERGY);
        // The ME hatch's grid is powered with 1e12 so AE work in the tests is not short of energy.
        // stock injects fluids into this same grid.
        grid = (Grid) me.getProxy().getGrid();
        grid.injectPower(1e12);
        // The structure is rechecked after the hatches are placed so the loom takes them into
        // account.
        loom.forceLoomStructureCheck();
        return this;
    }

    int[][] loomPorts() {
        return CriticalLoomStructure.voxels(state).stream().filter(CriticalStructures::isHatchPosition)
            .map(v -> new int[] { state.blockWorldX(v), state.blockWorldY(v.y), state.blockWorldZ(v) }).toArray(int[][]::new);
    }

    /** Configures the target and builds it at debug speed 3, every cost paid; returns the stages seen (bit per stage). */
    int build(CriticalMachineKind kind) {
        // Tier T3, the given kind and the values 8, 0, 0 configure the target, and the debug call
        // sets speed 3. If either call refuses, build throws with the state's status text.
        if (!state.configure(player, CriticalTier.T3, kind, 8, 0, 0) || !state.applyConstructionDebug(player, 0, 3, false)) {
            throw new IllegalStateException(state.getStatus());
        }
        int stages = 0;
        // Runs up to 5000 ticks until state 2, the built state. The state is reread each tick, and
        // construction is restarted whenever it reads 0.
        for (int ticks = 0; ticks < 5000 && state.getState() != 2; ticks++) {
            if (state.getState() == 0) state.startConstruction(player);
            supply();
            server.tick();
            // Each tick ORs in a bit for the current stage. A run passing stages 0, 1 and 2
            // returns 0b111, which is 7.
            stages |= 1 << state.getStage();
        }
        // Running out of ticks throws, so callers can rely on a standing target.
        if (state.getState() != 2) throw new IllegalStateException("not built: " + state.getStatus());
        return stages;
    }

    /** Tops up what the next step of the job asks: items into the bus, fluids into the grid, EU into the hatch. */
    void supply() {
        // Adds 2^40 EU every tick, before the missing lists are read, so energy never limits a
        // step.
        energy.getBaseMetaTileEntity().increaseStoredEnergyUnits(1L << 40, true);
        // slot carries across stacks, so each stack goes to the next slot at or after the previous
        // one that reads null. Items already in the bus stay where they are.
        int slot = 0;
        for (ItemStack stack : state.getConstructionMissingItemsForGui()) {
            while (bus.func_70301_a(slot) != null) slot++;
            bus.func_70299_a(slot++, stack.func_77946_l());
        }
        // Fluids go through stock, which configures an ME hatch slot once and injects the fluid on
        // every call.
        for (FluidStack fluid : state.getConstructionMissingFluidsForGui()) stock(fluid);
    }

    /** Puts the fluid into the ME grid and configures a slot of the Critical ME hatch for it with a long limit. */
    void stock(FluidStack fluid) {
        // One pass over the 16 slots sets both values. free ends as the first unconfigured slot,
        // and known as whether any slot already holds this fluid.
        int free = -1;
        boolean known = false;
        for (int k = 0; k < 16; k++) {
            FluidStack config = me.getSlotConfig(k);
            if (config == null && free < 0) free = k;
            known |= config != null && config.isFluidEqual(fluid);
        }
        // A fluid that is already configured keeps its slot, so repeated calls for the same fluid
        // share one slot instead of using up all sixteen.
        if (!known) {
            me.setSlotConfig(free, fluid.copy());
            // The 2^40 limit is far beyond the int range, so the slot limit never caps a draw the
            // job asks for.
            me.setLongSlotLimit(free, 1L << 40);
        }
        // The fluid is injected on every call, configured or not, so stock tops up as well as sets
        // up.
        grid.getCache(IStorageGrid.class).getFluidInventory().injectItems(AEFluidStack.create(fluid), Actionable.MODULATE, null);
    }

    /** The target controller the job placed. */
    MTECriticalMachine main() {
        // The state maps these fixed coordinates to the controller's world block. The cast fails
        // if no GregTech tile stands there.
        int x = state.blockWorldX(56, 35), y = state.blockWorldY(4), z = state.blockWorldZ(56, 35);
        return (MTECriticalMachine) ((IGregTechTileEntity) world.func_147438_o(x, y, z)).getMetaTileEntity();
    }

    /** The world position of the target's first cell of this material. */
    int[] cell(String material) {
        // get() throws when the target has no cell of that material.
        CriticalGeometry.Voxel voxel = CriticalStructures.voxels(state).stream()
            .filter(v -> v.material.equals(material)).findFirst().get();
        return new int[] { state.blockWorldX(voxel), state.blockWorldY(voxel.y), state.blockWorldZ(voxel) };
    }

    /** Places the hatch on the first free optional work port of the formed structure. */
    @SuppressWarnings("unchecked")
    <T> T install(int id) {
        for (CriticalGeometry.Voxel port : state.getResourceHatchPorts()) {
            int x = state.blockWorldX(port), y = state.blockWorldY(port.y), z = state.blockWorldZ(port);
            // Only optional work ports that are still air qualify, so repeated install calls fill
            // ports in the order the state lists them.
            if (CriticalStructures.isOptionalWorkPort(port) && world.func_147437_c(x, y, z)) {
                T hatch = (T) MachineFixtures.place(world, x, y, z, id, ForgeDirection.NORTH).getMetaTileEntity();
                // The structure check runs before the filter is cleared, so the recipe map the
                // structure gives comes first and the cleared filter is what remains.
                loom.forceLoomStructureCheck();
                // The structure gives its input hatches the loom's recipe map; the filter is switched off, as a
                // screwdriver does.
                if (hatch instanceof MTEHatchInput input) input.disableFilter = true;
                return hatch;
            }
        }
        // Reached when every optional work port is taken; a test can install only as many hatches
        // as the target has such ports.
        throw new IllegalStateException("no free work port");
    }

    void tick(int ticks) {
        // Plain server ticks with no supply step, unlike the loop in build.
        for (int i = 0; i < ticks; i++) server.tick();
    }
}
