/*
 * Starts a client-side instance and checks three things: that VelveliaCore is loaded, that client
 * mixins are listed, and that a registration added afterwards runs on the client's ticks.
 */
package com.velvelia.miaokatzecore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.velvelia.miaokatzecore.api.recipe.RecipeRegistration;

import cpw.mods.fml.relauncher.Side;
import net.minecraft.server.MinecraftServer;

/** The client start loads VelveliaCore and the mixins a client asks for; its client tick runs registration. */
class ClientStartTest {
    @Test
    void clientStartLoadsCoreAndListsClientMixins() throws Exception {
        MinecraftServer server = MinecraftServer.start(Side.CLIENT);
        assertInstanceOf(VelveliaCore.class, server.mod(VelveliaCore.MODID));
        assertTrue(server.mixins().contains("mixins.miaokatzecore.camera.json:camera.MixinRenderGlobal"));
        assertTrue(server.mixins().contains("mixins.miaokatzecore.bq.json:bq.MixinNetQuestSync"));
        List<String> calls = new ArrayList<>();
        RecipeRegistration.register("client.recipes", () -> calls.add("recipes"));
        // Two ticks run the registered callback exactly once, not once per tick.
        server.tick();
        server.tick();
        assertEquals(List.of("recipes"), calls);
    }
}
