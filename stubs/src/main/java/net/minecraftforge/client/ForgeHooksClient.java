// Stand-in for Minecraft Forge (host, not served): only what the project and the stand-in server call.
package net.minecraftforge.client;

public class ForgeHooksClient {
    static int renderPass = -1;

    public static void setRenderPass(int pass) { renderPass = pass; }
}
