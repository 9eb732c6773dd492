// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client;

import com.cleanroommc.modularui.screen.ModularScreen;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ExecutionException;

import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.particle.EffectRenderer;
import net.minecraft.client.resources.IReloadableResourceManager;
import net.minecraft.client.resources.IResource;
import net.minecraft.client.resources.IResourceManagerReloadListener;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.MouseHelper;
import net.minecraft.util.ResourceLocation;

/** The one client instance. The client start creates it with the host's default display size and no window. */
public class Minecraft {
    private static Minecraft field_71432_P;

    public WorldClient field_71441_e;
    public EntityClientPlayerMP field_71439_g;
    public EntityLivingBase field_71451_h;
    public GuiScreen field_71462_r;
    public int field_71443_c = 854;
    public int field_71440_d = 480;
    public boolean field_71415_G;
    public final MouseHelper field_71417_B = new MouseHelper();
    public final GameSettings field_71474_y = new GameSettings();
    public final FontRenderer field_71466_p = new FontRenderer();
    public final EntityRenderer field_71460_t = new EntityRenderer(this);
    /** The particles of the client's world. */
    public final EffectRenderer field_71452_i = new EffectRenderer();
    /** The resources on the class path (the default pack); listeners hear the one load at registration. */
    private final IReloadableResourceManager field_110451_am = new IReloadableResourceManager() {
        @Override
        public IResource func_110536_a(ResourceLocation location) throws IOException {
            String path = "/assets/" + location.func_110624_b() + "/" + location.func_110623_a();
            if (Minecraft.class.getResource(path) == null) throw new FileNotFoundException(location.toString());
            return () -> Minecraft.class.getResourceAsStream(path);
        }

        @Override
        public void func_110542_a(IResourceManagerReloadListener listener) { listener.func_110549_a(this); }
    };
    /** Whether an integrated server runs (private in the host). */
    public boolean field_71455_al;
    /** Whether the game is paused (private in the host). */
    public boolean field_71445_n;
    private final TextureManager field_71446_o = new TextureManager();
    /** Tasks for the client thread, run at the start of its next tick. */
    private final Queue<ListenableFutureTask<Object>> field_152351_aB = new ArrayDeque<>();

    public Minecraft() {
        field_71432_P = this;
    }

    public static Minecraft func_71410_x() { return field_71432_P; }

    public TextureManager func_110434_K() { return field_71446_o; }

    public IReloadableResourceManager func_110442_L() { return field_110451_am; }

    /** The player's connection handler, or null without a player. */
    public NetHandlerPlayClient func_147114_u() { return field_71439_g != null ? field_71439_g.field_71174_a : null; }

    public boolean func_71387_A() { return field_71455_al; }

    /** Whether this is a single-player game (an integrated server runs it). */
    public boolean func_71356_B() { return field_71455_al; }

    /** Whether the game is paused (a single-player game behind a pausing screen). */
    public boolean func_147113_T() { return field_71445_n; }

    /** Schedules the task on the client thread (its next tick). */
    public ListenableFuture<Object> func_152344_a(Runnable task) {
        // Queued even when called on the client thread; the host runs the task at once there and
        // returns a finished future.
        ListenableFutureTask<Object> future = ListenableFutureTask.create(task, null);
        synchronized (field_152351_aB) {
            field_152351_aB.add(future);
        }
        return future;
    }

    /**
     * Shows the screen in place of the one shown (a ModularUI2 screen included), sized to the
     * scaled display; null shows none.
     */
    public void func_147108_a(GuiScreen screen) {
        // With null, the host shows its main menu without a world, or the game-over screen for a
        // dead player; here none is shown.
        if (field_71462_r != null) field_71462_r.func_146281_b();
        field_71462_r = screen;
        if (screen != null && ModularScreen.getCurrent() != null) ModularScreen.getCurrent().close();
        // Halving takes the place of the host's ScaledResolution sizing; they agree where that
        // scale is 2, as at 854x480 with automatic scale: 427x240.
        if (screen != null) screen.func_146280_a(this, Math.max(1, field_71443_c / 2), Math.max(1, field_71440_d / 2));
    }

    /** One client tick: the scheduled tasks run, then the shown screen updates. */
    public void func_71407_l() {
        // The host runs these queued tasks in its game loop before ticking, not inside the tick.
        while (true) {
            ListenableFutureTask<Object> task;
            synchronized (field_152351_aB) {
                task = field_152351_aB.poll();
            }
            if (task == null) break;
            task.run();
            try {
                task.get();
            } catch (InterruptedException | ExecutionException e) {
                System.out.println("[CLIENT] Scheduled task failed: " + e.getCause());
            }
        }
        ModularScreen modular = ModularScreen.getCurrent();
        if (modular != null) modular.onUpdate();
        else if (field_71462_r != null) field_71462_r.func_73876_c();
    }
}
