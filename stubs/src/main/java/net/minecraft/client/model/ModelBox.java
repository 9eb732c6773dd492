// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.model;

public class ModelBox {
    private TexturedQuad[] field_78254_i;
}
