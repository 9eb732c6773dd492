/*
 * Threads WorldCameraHooks through the client tick. lifecycle runs at the head of runTick and
 * endTick at its return. In between, the raw mouse events, raw key states, hotbar scrolls and
 * debug reloads inside runTick each pass through a hook first. Screen opens are reported once the
 * new screen is installed. All state lives inside WorldCameraHooks, so the tick-end call sees a
 * tick whose input has already passed through these filters.
 */
package com.velvelia.miaokatzecore.mixin.camera;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.velvelia.miaokatzecore.client.camera.WorldCameraHooks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.entity.player.InventoryPlayer;

import org.lwjgl.input.Keyboard;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MixinMinecraft {
    /** The camera lifecycle runs first in every client tick, before any input is read. */
    @Inject(method = "runTick", at = @At("HEAD"))
    private void core$cameraTick(CallbackInfo ci) {
        WorldCameraHooks.lifecycle((Minecraft) (Object) this);
    }

    /**
     * Fires before each normal return of runTick; a tick that throws skips it.
     */
    @Inject(method = "runTick", at = @At("RETURN"))
    private void core$cameraTickEnd(CallbackInfo ci) {
        WorldCameraHooks.endTick();
    }

    /**
     * The camera sees each raw mouse event before Forge and vanilla; an event it consumes is
     * skipped like one a Forge handler canceled.
     */
    @WrapOperation(method = "runTick",
        at = @At(value = "INVOKE", target = "Lnet/minecraftforge/client/ForgeHooksClient;postMouseEvent()Z",
            remap = false))
    private boolean core$cameraMouse(Operation<Boolean> original) {
        // Short-circuit: when the camera consumes the event, postMouseEvent is never called, so
        // Forge handlers never see it, and the true result makes vanilla skip it too.
        return WorldCameraHooks.rawMouseEvent((Minecraft) (Object) this) || original.call();
    }

    /**
     * When consumeHotbarScroll returns true, the wheel step is dropped and the selected hotbar
     * slot stays unchanged.
     */
    @WrapOperation(method = "runTick",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/player/InventoryPlayer;changeCurrentItem(I)V"))
    private void core$hotbarScroll(InventoryPlayer inventory, int wheel, Operation<Void> original) {
        if (!WorldCameraHooks.consumeHotbarScroll()) {
            original.call(inventory, wheel);
        }
    }

    /** The debug keys reload resources through refreshResources and the chunk renderers (F3+A). */
    @WrapOperation(method = "runTick",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;refreshResources()V"))
    private void core$debugResourceReload(Minecraft mc, Operation<Void> original) {
        if (!WorldCameraHooks.blockDebugReloads()) {
            original.call(mc);
        }
    }

    /**
     * Uses the same gate as refreshResources, so both debug reloads are blocked or allowed
     * together.
     */
    @WrapOperation(method = "runTick",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/RenderGlobal;loadRenderers()V"))
    private void core$debugRendererReload(RenderGlobal renderGlobal, Operation<Void> original) {
        if (!WorldCameraHooks.blockDebugReloads()) {
            original.call(renderGlobal);
        }
    }

    /**
     * A raw key the camera does not allow reads as released in the key loop, so neither its key
     * bindings nor the raw F-key actions see the press.
     */
    @WrapOperation(method = "runTick",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/input/Keyboard;getEventKeyState()Z", remap = false))
    private boolean core$rawKey(Operation<Boolean> original) {
        // Because of the && order, allowRawKey is asked only about key-down events, and a release
        // always reads as released.
        return original.call() && WorldCameraHooks.allowRawKey(Keyboard.getEventKey());
    }

    /**
     * At RETURN the new screen is installed, which guiOpened samples; closing a screen (none
     * installed afterwards) is not reported.
     */
    @Inject(method = "displayGuiScreen", at = @At("RETURN"))
    private void core$guiOpened(GuiScreen screen, CallbackInfo ci) {
        if (((Minecraft) (Object) this).field_71462_r != null) {
            WorldCameraHooks.guiOpened();
        }
    }
}
