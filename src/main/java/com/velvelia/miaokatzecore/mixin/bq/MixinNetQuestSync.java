/*
 * Injects at the head of the client handler for quest syncs, as named in the Mixin target. When
 * SharedQuestDatabase reports a local host, it posts a quest DatabaseEvent.Update on the Forge
 * event bus and cancels the handler, so the incoming payload is never applied. In all other cases
 * it returns at once and the handler runs unchanged.
 */
package com.velvelia.miaokatzecore.mixin.bq;

import betterquesting.api.events.DatabaseEvent;

import com.velvelia.miaokatzecore.client.bq.SharedQuestDatabase;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.MinecraftForge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** On a local host, incoming quest syncs are skipped and only a quest update event is posted. */
@Mixin(targets = "betterquesting.network.handlers.NetQuestSync", remap = false)
public abstract class MixinNetQuestSync {
    @Inject(
            method = "onClient(Lnet/minecraft/nbt/NBTTagCompound;)V",
            at = @At("HEAD"),
            cancellable = true)
    private static void core$keepSharedQuests(
            final NBTTagCompound payload,
            final CallbackInfo ci) {
        if (!SharedQuestDatabase.isLocalHost()) {
            return;
        }
        MinecraftForge.EVENT_BUS.post(
                new DatabaseEvent.Update(DatabaseEvent.DBType.QUEST));
        // Cancelling only after the post means listeners still get the update event even though
        // the handler body is skipped.
        ci.cancel();
    }
}
