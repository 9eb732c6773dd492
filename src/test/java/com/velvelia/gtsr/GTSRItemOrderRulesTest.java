/*
 * Starts a server, registers two more items on the addon's creative tab under gtsr, and checks
 * where the item order catalogue places items it has no entry for. A second test checks that
 * ServerPacketAuthority.isCurrentPlayer refuses a player on another connection, a fake player, a
 * logged-out player and a dead one. The gtsr catalogue is invalidated after registering, so
 * orderedItems rebuilds it with the new items included.
 */
package com.velvelia.gtsr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;
import com.velvelia.gtsr.common.dimension.prosperity.air.GTSRProsperityAirMaterials;
import com.velvelia.gtsr.common.network.ServerPacketAuthority;
import com.velvelia.gtsr.register.CreativeTabManager;
import com.velvelia.gtsr.register.GTSRItemOrderCatalog;
import com.velvelia.miaokatzecore.api.items.ItemOrderCatalog;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.registry.GameRegistry;
import cpw.mods.fml.relauncher.Side;
import gregtech.api.enums.Materials;
import gregtech.api.enums.OrePrefixes;
import gregtech.api.util.GTOreDictUnificator;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.NetworkManager;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.util.FakePlayer;

/** The catalogue's placement rules for items of the tab it has no entry for, and the packet authority's refusals. */
class GTSRItemOrderRulesTest {
    static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        server = MinecraftServer.start(Side.SERVER);
        // Items a later part would register on the tab: a plain item and a ruin block item (the start registers
        // the Critical render anchor, an internal item).
        Loader.setActiveMod("gtsr");
        for (String name : List.of("CustomWidget", "ShatteredRock")) {
            GameRegistry.registerItem(new Item().func_77637_a(CreativeTabManager.CREATIVE_TAB), name);
        }
        Loader.setActiveMod(null);
        ItemOrderCatalog.invalidate("gtsr");
    }

    @Test
    void unlistedItemsFollowTheRegistryGroupsAndRuinItemsJoinTheDimensionSection() {
        List<String> names = new ArrayList<>();
        // Collects registry names in catalogue order, so placements can be checked by comparing
        // indexes.
        for (ItemStack stack : ItemOrderCatalog.orderedItems("gtsr")) names.add(Item.field_150901_e.func_148750_c(stack.func_77973_b()));
        assertFalse(names.contains("gtsr:critical_render_anchor"));
        // CustomWidget must come directly after the last gravity modulator entry, and
        // ShatteredRock directly after the address witness relic.
        assertEquals(names.lastIndexOf("gtsr:critical_v2_gravity_modulator") + 1, names.indexOf("gtsr:CustomWidget"));
        assertEquals(names.indexOf("gtsr:ProsperityRelic_future_city_address_witness") + 1, names.indexOf("gtsr:ShatteredRock"));
        // A cell of an addon material counts as a dimension item, while Stone dust does not.
        assertTrue(GTSRItemOrderCatalog.isDimensionItem(GTOreDictUnificator.get(OrePrefixes.cell, GTSRProsperityAirMaterials.UmbralMire, 1)));
        assertFalse(GTSRItemOrderCatalog.isDimensionItem(Materials.Stone.getDust(1)));
    }

    @Test
    void onlyTheLivePlayerOnItsOwnConnectionCounts() {
        EntityPlayerMP alex = server.addPlayer("Alex"), steve = server.addPlayer("Steve");
        // alex checked against steve's connection is refused.
        assertFalse(ServerPacketAuthority.isCurrentPlayer(alex, ServerPacketAuthority.connection(steve)));
        FakePlayer fake = new FakePlayer(server.func_71218_a(0), new GameProfile(UUID.randomUUID(), "[Machine]"));
        // The fake player gets its own play handler on one end of a paired network manager and is
        // still refused.
        new NetHandlerPlayServer(server, NetworkManager.pair(true)[0], fake);
        assertFalse(ServerPacketAuthority.isCurrentPlayer(fake));
        // Once func_72367_e takes steve off the server's player list he no longer counts, while
        // alex still counts until he is set dead.
        server.func_71203_ab().func_72367_e(steve);
        assertFalse(ServerPacketAuthority.isCurrentPlayer(steve));
        assertTrue(ServerPacketAuthority.isCurrentPlayer(alex));
        alex.func_70106_y();
        assertFalse(ServerPacketAuthority.isCurrentPlayer(alex));
    }
}
