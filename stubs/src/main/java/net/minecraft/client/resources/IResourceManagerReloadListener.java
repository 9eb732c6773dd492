// Stand-in for the Minecraft client (host, not served): told when the resource packs are (re)loaded.
package net.minecraft.client.resources;

public interface IResourceManagerReloadListener {
    void func_110549_a(IResourceManager manager);
}
