// Stand-in for Minecraft entities (host, not served): data shared by mobs spawned together; SRG member names.
package net.minecraft.entity;

public interface IEntityLivingData {
}
