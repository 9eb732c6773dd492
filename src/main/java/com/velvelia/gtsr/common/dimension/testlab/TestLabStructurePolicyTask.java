/*
 * Checks which GT input hatches the production hatch element of seven cluster machines accepts,
 * without building the full multiblock or running recipes. start finds a free pair of cells and
 * places the machine in the first. By reflection it takes the machine's hatch element and that
 * element's HatchElementBuilder. It then places each candidate hatch in the second cell and
 * records three things: the element's placement filter, the builder's skip test and the element's
 * world check. All the work happens inside start; tick only returns the stored result, and stop
 * clears the two cells.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.gtnewhorizon.structurelib.structure.IStructureElement;
import com.gtnewhorizon.structurelib.structure.IStructureElementChain;
import com.velvelia.gtsr.api.compat.HatchElementBuilderCompat;
import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;
import com.velvelia.gtsr.common.machine.cluster.ClusterStructureDef;

import gregtech.api.enums.ItemList;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.api.util.HatchElementBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.world.WorldServer;

final class TestLabStructurePolicyTask implements TestLabTask {
    private final MetaTileEntityID machineId;
    /**
     * Report payload; a LinkedHashMap keeps the fields in the order start writes them.
     */
    private final Map<String, Object> evidence = new LinkedHashMap<>();
    /**
     * One line for each hatch whose observed behaviour differed from the expectation; an empty
     * list means PASS.
     */
    private final List<String> failures = new ArrayList<>();
    /**
     * Cells this task placed blocks in, as {x, y, z}; stop clears exactly these.
     */
    private final List<int[]> owned = new ArrayList<>();
    private MTEMultiBlockBase machine;
    /**
     * The station search starts at block 28672 (chunk 1792) and moves in steps of 32 along X;
     * stationZ never changes.
     */
    private int stationX = 28672;
    private int stationZ = 28672;
    private TestLabReport.Result result;

    private TestLabStructurePolicyTask(MetaTileEntityID machineId) {
        this.machineId = machineId;
    }

    /**
     * Builds one task for each machine in the fixed list and keeps those matching the request.
     * "all", "negative" and "policy" select all seven; any other string selects only the task
     * whose id equals it, e.g. "structure.policy.cluster_booster_speed". An unmatched string
     * yields an empty list.
     */
    static List<TestLabTask> select(String requested) {
        List<TestLabTask> selected = new ArrayList<>();
        for (MetaTileEntityID id : new MetaTileEntityID[]{
            MetaTileEntityID.CLUSTER_CONTROLLER,
            MetaTileEntityID.CLUSTER_UNIT_LOGISTICS,
            MetaTileEntityID.CLUSTER_BOOSTER_PARALLEL,
            MetaTileEntityID.CLUSTER_BOOSTER_SPEED,
            MetaTileEntityID.CLUSTER_BOOSTER_PRIMARY,
            MetaTileEntityID.CLUSTER_BOOSTER_SECONDARY,
            MetaTileEntityID.CLUSTER_BOOSTER_STEAM_SAVER
        }) {
            TestLabStructurePolicyTask task = new TestLabStructurePolicyTask(id);
            if ("all".equals(requested) || "negative".equals(requested) || "policy".equals(requested) || task.id().equals(requested)) {
                selected.add(task);
            }
        }
        return selected;
    }

    @Override
    public String id() {
        // Locale.ROOT keeps the lowercased id independent of the server's default locale, which
        // select's exact match relies on.
        return "structure.policy." + machineId.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String displayName() {
        return machineId.name() + " native input policy";
    }

    @Override
    public int timeoutTicks() {
        return 200;
    }

    /**
     * start loads the chunks it needs itself through requireChunk.
     */
    @Override
    public boolean requiresFixtureChunks() {
        return false;
    }

    @Override
    public void start(WorldServer world, int x, int y, int z) throws Exception {
        // The x, y, z arguments are not used; the task works at its own station at y 120.
        TestLabFixtures.requireChunk(world, stationX >> 4, stationZ >> 4);
        // The controller cell and the hatch cell two blocks further along X must both pass both
        // world checks, or the station shifts 32 blocks. Candidates run from 28672 to 29696, which
        // is 33 positions; the next step, to 29728, throws.
        while (!world.func_72899_e(stationX, 120, stationZ)
            || !world.func_72899_e(stationX + 2, 120, stationZ)
            || !world.func_147437_c(stationX, 120, stationZ)
            || !world.func_147437_c(stationX + 2, 120, stationZ)) {
            stationX += 32;
            if (stationX > 29696) {
                throw new IllegalStateException("FIXTURE_BLOCKED policy stations occupied");
            }
            TestLabFixtures.requireChunk(world, stationX >> 4, stationZ >> 4);
        }
        // Cells are recorded only after the search succeeds, so stop never clears cells the task
        // did not claim.
        owned.add(new int[]{stationX, 120, stationZ});
        owned.add(new int[]{stationX + 2, 120, stationZ});
        // The cast assumes every listed machine ID yields an MTEMultiBlockBase; any other class
        // makes start fail with ClassCastException.
        IGregTechTileEntity tile = TestLabFixtures.machine(world, stationX, 120, stationZ, machineId.ID);
        machine = (MTEMultiBlockBase) tile.getMetaTileEntity();

        IStructureElementChain chain;
        // For the controller, the hatch chain comes from a private static method on
        // ClusterStructureDef, invoked with a null receiver. The other machines provide it as an
        // instance method that may be declared on a superclass, which is why findMethod is used.
        if (machineId == MetaTileEntityID.CLUSTER_CONTROLLER) {
            Method method = ClusterStructureDef.class.getDeclaredMethod("casingOrControllerInputSlot");
            method.setAccessible(true);
            chain = (IStructureElementChain) method.invoke(null);
        } else {
            Method method = findMethod(machine.getClass(), "tieredCasingElement");
            chain = (IStructureElementChain) method.invoke(machine);
        }
        // The chain's first fallback is taken as the input hatch element; nativeBuilder throws
        // unless that element has a HatchElementBuilder field.
        IStructureElement hatchElement = chain.fallbacks()[0];
        HatchElementBuilder builder = nativeBuilder(hatchElement);
        evidence.put("productionElement", hatchElement.getClass().getName());
        evidence.put("controllerClass", machine.getClass().getName());
        // Records the jar or directory each of the two classes was loaded from, so the report
        // shows where the builder and the machine code came from.
        evidence.put("gtBuilderSource", HatchElementBuilder.class.getProtectionDomain().getCodeSource().getLocation().toString());
        evidence.put("productionSource", machine.getClass().getProtectionDomain().getCodeSource().getLocation().toString());

        List<Map<String, Object>> observations = new ArrayList<>();
        // The dual crafting-input buses must be rejected (expected false), while the ordinary LV
        // and ME input hatches below must be accepted.
        for (ItemList hatch : new ItemList[]{
            ItemList.Hatch_CraftingInput_Bus_ME,
            ItemList.Hatch_CraftingInput_Bus_ME_ItemOnly,
            ItemList.Hatch_CraftingInput_Bus_Slave}) {
            observe(world, hatchElement, builder, hatch, false, observations);
        }
        for (ItemList hatch : new ItemList[]{ItemList.Hatch_Input_LV, ItemList.Hatch_Input_ME}) {
            observe(world, hatchElement, builder, hatch, true, observations);
        }
        // Only the logistics unit is also expected to accept item input buses.
        if (machineId == MetaTileEntityID.CLUSTER_UNIT_LOGISTICS) {
            for (ItemList hatch : new ItemList[]{ItemList.Hatch_Input_Bus_LV, ItemList.Hatch_Input_Bus_ME}) {
                observe(world, hatchElement, builder, hatch, true, observations);
            }
        }
        // Leaves the controller with none of the observed hatches registered.
        machine.clearHatches();
        evidence.put("observations", observations);
        evidence.put("failures", failures);
        evidence.put("boundary", "Real registered GT hatches and production native input element only; no full machine shape or recipe execution.");
        // PASS only when no observation recorded a failure; otherwise the summary is the failure
        // lines joined with "; ".
        result = new TestLabReport.Result(failures.isEmpty() ? TestLabReport.Status.PASS : TestLabReport.Status.FAIL,
            failures.isEmpty() ? "Unsupported dual rejected; standard and stocking ME inputs retained" : String.join("; ", failures), evidence);
    }

    /**
     * Measures one hatch in isolation. It first clears the hatch lists and empties the hatch cell,
     * so the counts and the check reflect only the hatch placed here. Each row goes into
     * observations, and any mismatch goes into failures.
     */
    private void observe(WorldServer world, IStructureElement element, HatchElementBuilder builder, ItemList hatch,
                         boolean expected, List<Map<String, Object>> observations) {
        machine.clearHatches();
        world.func_147468_f(stationX + 2, 120, stationZ);
        ItemStack stack = hatch.get(1L);
        // The stack's func_77960_j value is used as the meta tile ID placed in the hatch cell.
        IGregTechTileEntity hatchTile = TestLabFixtures.machine(world, stationX + 2, 120, stationZ, stack.func_77960_j());
        ItemStack trigger = new ItemStack(Items.field_151055_y);
        // A plain item stack serves as the trigger, and null is passed as the last argument.
        IStructureElement.BlocksToPlace blocks = element.getBlocksToPlace(
            machine, world, stationX + 2, 120, stationZ, trigger, null);
        // filter asks whether the element's placement predicate accepts this hatch's item.
        boolean filter = blocks.getPredicate().test(stack);
        // skip is the builder's shouldSkip test, run through the compat wrapper against the hatch
        // placed in the world.
        boolean skip = HatchElementBuilderCompat.shouldSkip(builder).test(machine, hatchTile);
        // The element's check runs against the real hatch now in the world; the list sizes
        // recorded below are read after it.
        boolean accepted = element.check(machine, world, stationX + 2, 120, stationZ);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("hatch", hatch.name());
        row.put("class", hatchTile.getMetaTileEntity().getClass().getName());
        row.put("expectedAccepted", expected);
        row.put("predicateOnly", blocks.getStacks() == null);
        row.put("filter", filter);
        row.put("shouldSkip", skip);
        row.put("worldAdderAccepted", accepted);
        row.put("ordinaryFluidInputs", machine.mInputHatches.size());
        row.put("ordinaryItemInputs", machine.mInputBusses.size());
        row.put("dualInputs", machine.mDualInputHatches.size());
        observations.add(row);
        // A hatch fails when any of the three answers differs from expected, when the element
        // offers concrete stacks rather than only a predicate, or when the dual input list is not
        // empty. For example, an ME crafting bus passes only if filter, skip and check are all
        // false and mDualInputHatches stays empty.
        if (filter != expected || skip != expected || accepted != expected || blocks.getStacks() != null
            || !machine.mDualInputHatches.isEmpty()) {
            failures.add(hatch.name() + ": filter=" + filter + ", skip=" + skip + ", adder=" + accepted
                + ", dual=" + machine.mDualInputHatches.size());
        }
    }

    /**
     * Looks for a no-argument method of that name on the class, then on each superclass in turn,
     * and makes the first match accessible. A method declared only on the parent is found on the
     * second pass; reaching null throws.
     */
    private static Method findMethod(Class<?> type, String name) throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(name);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException exceptional) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Returns the value of the first field declared on the element's own class whose type is
     * HatchElementBuilder or a subtype; inherited fields are not searched.
     */
    private static HatchElementBuilder nativeBuilder(IStructureElement element) throws IllegalAccessException {
        for (Field field : element.getClass().getDeclaredFields()) {
            if (HatchElementBuilder.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                return (HatchElementBuilder) field.get(element);
            }
        }
        throw new IllegalStateException("Production input element is not a native HatchElementBuilder element");
    }

    /**
     * All work happened in start, so this only returns the stored result, which is null if start
     * never set it.
     */
    @Override
    public TestLabReport.Result tick(WorldServer world, int elapsedTicks) {
        return result;
    }

    @Override
    public void stop(WorldServer world) {
        // The null check covers a start that failed before the machine was resolved.
        if (machine != null) machine.clearHatches();
        for (int[] position : owned) world.func_147468_f(position[0], position[1], position[2]);
        owned.clear();
    }
}
