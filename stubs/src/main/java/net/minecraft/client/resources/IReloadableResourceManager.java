// Stand-in for the Minecraft client (host, not served): the resource manager that tells its listeners of reloads.
package net.minecraft.client.resources;

public interface IReloadableResourceManager extends IResourceManager {
    /** Registers the listener and tells it of the resources loaded now, as the host does. */
    void func_110542_a(IResourceManagerReloadListener listener);
}
