// Stand-in for Minecraft entities (host, not served): the kinds of creatures a biome spawns; SRG member names.
package net.minecraft.entity;

public enum EnumCreatureType {
    monster, creature, ambient, waterCreature
}
