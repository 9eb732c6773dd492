/*
 * Checks two handlers meant for the head of the quest and chapter sync packets' onClient. On a
 * local channel each one cancels the call and posts a DatabaseEvent.Update, and on a network
 * channel it does neither. The test calls them by reflection in place of the Mixin runtime. It
 * swaps the client player's network manager between calls, while an Updates listener on the Forge
 * event bus records the posted types in order.
 */
package com.velvelia.miaokatzecore.mixin.bq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import betterquesting.api.events.DatabaseEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;

/** The late loader names both sync mixins; on a local host their handlers skip the payload and post an update. */
class SharedQuestSyncTest {
    /**
     * Registered on the Forge bus; records each update's type in posting order, so the assertions
     * can check QUEST before CHAPTER.
     */
    public static final class Updates {
        final List<DatabaseEvent.DBType> types = new ArrayList<>();

        @SubscribeEvent
        public void onUpdate(DatabaseEvent.Update event) { types.add(event.getType()); }
    }

    @Test
    void localHostKeepsTheSharedDatabaseAndRemoteHostAppliesSyncs() throws Exception {
        MinecraftServer server = MinecraftServer.start(Side.CLIENT);
        assertTrue(server.mixins().contains("mixins.miaokatzecore.bq.json:bq.MixinNetChapterSync"));
        Updates updates = new Updates();
        MinecraftForge.EVENT_BUS.register(updates);
        Minecraft mc = Minecraft.func_71410_x();
        // The flag stays set for both cases below, so only the channel kind differs between them.
        mc.field_71455_al = true;

        connect(mc, true);
        // On the local channel both handlers cancel, and each posts one update in turn.
        assertTrue(onClient(MixinNetQuestSync.class, "core$keepSharedQuests").isCancelled());
        assertTrue(onClient(MixinNetChapterSync.class, "core$keepSharedChapters").isCancelled());
        assertEquals(List.of(DatabaseEvent.DBType.QUEST, DatabaseEvent.DBType.CHAPTER), updates.types);

        // Over a network channel the handler runs unchanged and nothing is posted.
        connect(mc, false);
        assertFalse(onClient(MixinNetQuestSync.class, "core$keepSharedQuests").isCancelled());
        assertEquals(2, updates.types.size());
    }

    private static void connect(Minecraft mc, boolean localChannel) {
        // Replaces the client player with one whose handler wraps a fresh NetworkManager. The
        // second constructor argument sets whether the channel is local, which is what the
        // handlers check.
        mc.field_71439_g = new EntityClientPlayerMP(mc, mc.field_71441_e,
                new NetHandlerPlayClient(mc, null, new NetworkManager(true, localChannel)));
    }

    /** Calls the handler as Mixin does at the head of onClient(NBTTagCompound). */
    private static CallbackInfo onClient(Class<?> mixin, String handler) throws Exception {
        // invoke is called with a null receiver, so the handlers must be static, or the call would
        // throw NullPointerException.
        Method method = mixin.getDeclaredMethod(handler, NBTTagCompound.class, CallbackInfo.class);
        method.setAccessible(true);
        // Named onClient and cancellable, so the handler may cancel. isCancelled then shows
        // whether the packet's own body would be skipped.
        CallbackInfo ci = new CallbackInfo("onClient", true);
        method.invoke(null, new NBTTagCompound(), ci);
        return ci;
    }
}
