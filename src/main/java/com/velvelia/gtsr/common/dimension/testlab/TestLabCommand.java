/*
 * Handles the OP-only /gtsrtest chat command, which moves players into and out of the test-lab
 * dimension, drives TestLabRuntime tasks and probes, and manages manual fluid supplies on GT tiles
 * inside that dimension. Execution first checks permission, then sends perf, supply and ui to
 * their own parsers, and handles every other subcommand in one switch after an argument-count
 * check. Entering stores a return point in the player's persisted NBT, and returning reads it back
 * and removes it, so enter must come before a return to a saved location. Every failure is thrown
 * as an exception and reported to the sender as an ERROR chat line.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ChatComponentText;
import net.minecraft.world.Teleporter;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

public final class TestLabCommand extends CommandBase {
    /**
     * The returned command word is also the name passed to the permission check in the execute
     * method.
     */
    public String func_71517_b() {
        return "gtsrtest";
    }

    public int func_82362_a() {
        return 2;
    }

    public String func_71518_a(ICommandSender sender) {
        return "/gtsrtest enter|return|list|run <all|id>|existing-layout <all|id>|structure <all|id>|ui <all|id|list|status|stop>|perf <quick|all|machine id|ui id|status|stop>|status|report|stop|reset|regenerate [all|id]|supply <x y z fluidName|list|clear|off x y z>";
    }

    public void func_71515_b(ICommandSender sender, String[] args) {
        // Permission level 2 is checked before any parsing, so even the usage text is withheld
        // from lower-level senders.
        if (!sender.func_70003_b(2, func_71517_b())) {
            reply(sender, "ERROR 需要 OP 等级2");
            return;
        }
        try {
            if (args.length == 0) {
                // An empty command reports the usage string through the catch block below as an
                // ERROR line.
                throw new IllegalArgumentException(func_71518_a(sender));
            }
            String command = args[0];
            // perf, supply and ui count their own arguments (supply needs up to 5), so they must
            // be dispatched before the shared max-argument check.
            if ("perf".equals(command)) {
                performance(sender, args);
                return;
            }
            if ("supply".equals(command)) {
                supply(sender, args);
                return;
            }
            if ("ui".equals(command)) {
                ui(sender, args);
                return;
            }
            // Subcommands that take an id allow 2 tokens and all others allow exactly 1; for
            // example "enter x" has 2 tokens, which exceeds 1 and is rejected.
            int max = "run".equals(command) || "regenerate".equals(command) || "existing-layout".equals(command) || "structure".equals(command) ? 2 : 1;
            if (args.length > max) {
                throw new IllegalArgumentException("参数过多；" + func_71518_a(sender));
            }
            switch (command) {
                case "enter": enter(func_71521_c(sender)); break;
                case "return": leave(func_71521_c(sender)); break;
                case "list":
                    for (TestLabTask task : TestLabCatalog.tasks()) {
                        // The y of 65 printed here matches the fixed arrival height used by enter.
                        reply(sender, "id=" + task.id() + " name=" + task.displayName()
                                + " timeoutTicks=" + task.timeoutTicks()
                                + " origin=" + TestLabRuntime.originX(task.id()) + ",65," + TestLabRuntime.originZ(task.id()));
                    }
                    break;
                case "run":
                    if (args.length != 2) throw new IllegalArgumentException("用法：/gtsrtest run <all|id>");
                    TestLabRuntime.INSTANCE.run(args[1], sender);
                    break;
                case "existing-layout":
                    if (args.length != 2) throw new IllegalArgumentException("Usage: gtsrtest existing-layout <all|id>");
                    TestLabRuntime.INSTANCE.runExisting(args[1], sender);
                    break;
                case "structure":
                    if (args.length != 2) throw new IllegalArgumentException("Usage: gtsrtest structure <all|id>");
                    TestLabRuntime.INSTANCE.runStructure(args[1], sender);
                    break;
                case "status":
                case "report":
                    reply(sender, TestLabRuntime.INSTANCE.status());
                    break;
                case "stop":
                    TestLabRuntime.INSTANCE.stop("操作员停止");
                    reply(sender, "state=STOPPED");
                    break;
                // reset passes a null target, while regenerate with no id defaults to "all";
                // TestLabRuntime.reset tells the two apart.
                case "reset": TestLabRuntime.INSTANCE.reset(null, sender); break;
                case "regenerate": TestLabRuntime.INSTANCE.reset(args.length == 2 ? args[1] : "all", sender); break;
                default: throw new IllegalArgumentException(func_71518_a(sender));
            }
        } catch (Exception e) {
            reply(sender, "ERROR " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private static void enter(final EntityPlayerMP player) {
        final WorldServer target = TestLabDimension.world();
        // The return point is saved only when arriving from another dimension, so running enter
        // again inside the lab keeps the original way back instead of overwriting it with lab
        // coordinates.
        if (player.field_71093_bK != TestLabDimension.id()) {
            NBTTagCompound data = player.getEntityData();
            NBTTagCompound persisted = data.func_74775_l("PlayerPersisted");
            NBTTagCompound back = new NBTTagCompound();
            back.func_74768_a("dimension", player.field_71093_bK);
            back.func_74780_a("x", player.field_70165_t);
            back.func_74780_a("y", player.field_70163_u);
            back.func_74780_a("z", player.field_70161_v);
            back.func_74776_a("yaw", player.field_70177_z);
            back.func_74776_a("pitch", player.field_70125_A);
            persisted.func_74782_a("gtsrTestLabReturn", back);
            data.func_74782_a("PlayerPersisted", persisted);
        }
        // The arrival point is 0.5, 65, 0.5, the centre of block 0,65,0.
        transfer(player, target, 0.5D, 65.0D, 0.5D, 0.0F, 0.0F);
        reply(player, "dimension=" + TestLabDimension.id() + " debug=READY；控制台/OP 可用 run、status、report、stop、reset、regenerate；进入不自动运行任务");
    }

    private static void ui(ICommandSender sender, String[] args) {
        if (args.length != 2) throw new IllegalArgumentException("用法：/gtsrtest ui <all|id|list|status|stop>");
        // Only list, status and stop are reserved words; anything else, including "all", goes to
        // runUi as a task id.
        switch (args[1]) {
            case "list":
                for (TestLabTask task : TestLabUiProbes.tasks()) {
                    reply(sender, "category=UI id=" + task.id() + " name=" + task.displayName()
                            + " timeoutTicks=" + task.timeoutTicks());
                }
                break;
            case "status":
                reply(sender, TestLabRuntime.INSTANCE.status());
                break;
            case "stop":
                TestLabRuntime.INSTANCE.stop("操作员停止 UI/机器探针");
                reply(sender, "state=STOPPED");
                break;
            default:
                TestLabRuntime.INSTANCE.runUi(args[1], sender);
                break;
        }
    }

    private static void performance(ICommandSender sender, String[] args) {
        // Each form is matched by its exact token count, so "perf machine" without an id falls
        // through to the usage error.
        if (args.length == 2 && ("status".equals(args[1]) || "report".equals(args[1]))) {
            reply(sender, TestLabRuntime.INSTANCE.status());
            return;
        }
        if (args.length == 2 && "stop".equals(args[1])) {
            TestLabRuntime.INSTANCE.stop("操作员停止性能/机器/UI任务");
            reply(sender, "state=STOPPED");
            return;
        }
        if (args.length == 2 && ("quick".equals(args[1]) || "all".equals(args[1]))) {
            // quick and all take no id, so null is passed as the target.
            TestLabRuntime.INSTANCE.runPerformance(args[1], null, sender);
            return;
        }
        if (args.length == 3 && ("machine".equals(args[1]) || "ui".equals(args[1]))) {
            TestLabRuntime.INSTANCE.runPerformance(args[1], args[2], sender);
            return;
        }
        throw new IllegalArgumentException("用法：/gtsrtest perf <quick|all|machine id|ui id|status|stop>；all为模块代表覆盖，不是全部机器功能覆盖");
    }
    private static void supply(ICommandSender sender, String[] args) {
        WorldServer world = TestLabDimension.world();
        // list and clear use 2 tokens; on and off both use 5 tokens ("supply x y z fluid" or
        // "supply off x y z").
        if (args.length == 2 && "list".equals(args[1])) {
            reply(sender, "supply=" + TestLabSupply.describe(world)); return;
        }
        if (args.length == 2 && "clear".equals(args[1])) {
            TestLabRuntime.INSTANCE.clearManualSupply();
            TestLabSupply.clear(world); reply(sender, "supply=CLEARED（包括当前测试任务供给；重生成也会清除手动供给）"); return;
        }
        boolean off = args.length == 5 && "off".equals(args[1]);
        if (!off && args.length != 5) throw new IllegalArgumentException("用法：supply x y z fluidName | supply list|clear|off x y z");
        // The offset skips the "off" token, so the coordinates start at args[2] for off and at
        // args[1] for on.
        int offset = off ? 2 : 1;
        int x = func_71532_a(sender, args[offset], -29999984, 29999984);
        // y is bounded to 0..255; x and z are bounded to ±29999984.
        int y = func_71532_a(sender, args[offset + 1], 0, 255);
        int z = func_71532_a(sender, args[offset + 2], -29999984, 29999984);
        // x >> 4 floors to the chunk coordinate even for negative values, for example x = -17
        // gives chunk -2, so the chunk is loaded before the tile is looked up.
        TestLabFixtures.requireChunk(world, x >> 4, z >> 4);
        TileEntity tile = world.func_147438_o(x, y, z);
        // Only GregTech tile entities can hold a supply.
        if (!(tile instanceof IGregTechTileEntity)) throw new IllegalArgumentException("该测试维度坐标不是 GT 仓室");
        IGregTechTileEntity gt = (IGregTechTileEntity) tile;
        if (off) {
            TestLabSupply.remove(gt); TestLabRuntime.INSTANCE.pruneManualSupply(); reply(sender, "supply=OFF pos=" + x + "," + y + "," + z); return;
        }
        Fluid fluid = FluidRegistry.getFluid(args[4]);
        // The fluid is looked up by its registry name, and an unknown name is rejected before
        // anything changes.
        if (fluid == null) throw new IllegalArgumentException("未知流体注册名：" + args[4]);
        FluidStack request = new FluidStack(fluid, 1);
        // The fluid is validated against the tile before retainSupply and add, so a rejected fluid
        // leaves no supply and no retained chunk state.
        TestLabSupply.validateFluid(world, gt, request);
        TestLabRuntime.INSTANCE.retainSupply(world, x, z);
        TestLabSupply.add(world, gt, new FluidStack(fluid, 1));
        reply(sender, "supply=ON pos=" + x + "," + y + "," + z + " fluid=" + fluid.getName() + " scope=测试维度；实际接纳遵循原仓流体/过滤/容量，供给不跨重启，reset/regenerate会清除");
    }
    private static void leave(EntityPlayerMP player) {
        if (player.field_71093_bK != TestLabDimension.id()) throw new IllegalStateException("玩家当前不在测试维度");
        NBTTagCompound persisted = player.getEntityData().func_74775_l("PlayerPersisted");
        NBTTagCompound back = persisted.func_74775_l("gtsrTestLabReturn");
        // A missing saved dimension, a saved dimension that is the lab itself, or one that is no
        // longer registered all fall back to dimension 0.
        int dim = back.func_74764_b("dimension") ? back.func_74762_e("dimension") : 0;
        if (dim == TestLabDimension.id() || !DimensionManager.isDimensionRegistered(dim)) dim = 0;
        WorldServer target = DimensionManager.getWorld(dim);
        // An unloaded target world is initialised on demand; if it still cannot be obtained, the
        // command fails before the player is moved.
        if (target == null) { DimensionManager.initDimension(dim); target = DimensionManager.getWorld(dim); }
        if (target == null) throw new IllegalStateException("返回维度加载失败");
        // Without saved coordinates the player goes to the target world's func_72861_E position,
        // centred on x and z by +0.5.
        boolean saved = back.func_74764_b("x");
        transfer(player, target, saved ? back.func_74769_h("x") : target.func_72861_E().field_71574_a + 0.5D,
                saved ? back.func_74769_h("y") : target.func_72861_E().field_71572_b,
                saved ? back.func_74769_h("z") : target.func_72861_E().field_71573_c + 0.5D,
                back.func_74760_g("yaw"), back.func_74760_g("pitch"));
        // The return point is removed after use, so a later return without a new enter falls back
        // to the defaults.
        persisted.func_82580_o("gtsrTestLabReturn");
        reply(player, "已返回 dimension=" + dim);
    }

    private static void transfer(final EntityPlayerMP player, final WorldServer target, final double x, final double y, final double z, final float yaw, final float pitch) {
        // A Teleporter with a placement override is used only when changing dimension, and it puts
        // the entity at the exact requested position and facing.
        if (player.field_71093_bK != target.field_73011_w.field_76574_g) {
            MinecraftServer.func_71276_C().func_71203_ab().transferPlayerToDimension(player,
                    target.field_73011_w.field_76574_g, new Teleporter(target) {
                        public void func_77185_a(Entity entity, double posX, double posY, double posZ, float rotation) {
                            entity.func_70012_b(x, y, z, yaw, pitch);
                        }
                    });
        }
        // The position is always sent through the player's connection afterwards, so
        // same-dimension moves and cross-dimension arrivals both end at the given coordinates; the
        // four fields after that are zeroed.
        player.field_71135_a.func_147364_a(x, y, z, yaw, pitch);
        player.field_70179_y = 0.0D; player.field_70181_x = 0.0D; player.field_70159_w = 0.0D; player.field_70143_R = 0.0F;
    }
    /**
     * Every reply carries the same prefix, which makes lab output easy to find in chat or logs.
     */
    private static void reply(ICommandSender sender, String text) { sender.func_145747_a(new ChatComponentText("[GTSR-TESTLAB] " + text)); }

    public List func_71516_a(ICommandSender sender, String[] args) {
        // The first token completes to the subcommand names.
        if (args.length == 1) return func_71530_a(args, new String[] { "enter", "return", "list", "run", "existing-layout", "structure", "ui", "perf", "status", "report", "stop", "reset", "regenerate", "supply" });
        if (args.length == 2 && "perf".equals(args[0])) {
            return func_71530_a(args, new String[] { "quick", "all", "machine", "ui", "status", "stop" });
        }
        // The third perf token completes to machine ids from TestLabCatalog or UI ids from
        // TestLabUiProbes, depending on the second token.
        if (args.length == 3 && "perf".equals(args[0])) {
            List<String> ids = new ArrayList<String>();
            if ("machine".equals(args[1])) for (TestLabTask task : TestLabCatalog.tasks()) ids.add(task.id());
            if ("ui".equals(args[1])) for (TestLabTask task : TestLabUiProbes.tasks()) ids.add(task.id());
            return func_71530_a(args, ids.toArray(new String[0]));
        }
        if (args.length == 2 && "ui".equals(args[0])) {
            List<String> ids = new ArrayList<String>();
            Collections.addAll(ids, "all", "list", "status", "stop");
            for (TestLabTask task : TestLabUiProbes.tasks()) ids.add(task.id());
            return this.func_71530_a(args, ids.toArray(new String[0]));
        }
        // run, regenerate and existing-layout complete to "all" plus the catalog task ids; every
        // other position returns null.
        if (args.length == 2 && ("run".equals(args[0]) || "regenerate".equals(args[0]) || "existing-layout".equals(args[0]))) {
            List<String> ids = new ArrayList<String>(); ids.add("all"); for (TestLabTask task : TestLabCatalog.tasks()) ids.add(task.id());
            return func_71530_a(args, ids.toArray(new String[0]));
        }
        return null;
    }
}
