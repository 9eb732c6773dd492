// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.model;

public class TexturedQuad {
    public PositionTextureVertex[] field_78239_a;
    private boolean field_78238_c;

    public TexturedQuad(PositionTextureVertex[] vertices) {
        field_78239_a = vertices;
    }
}
