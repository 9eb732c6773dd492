// Stand-in for Angelica (host, not served): only what the project calls.
package com.gtnewhorizons.angelica.glsm.states;

/** Per texture unit, whether each texture target is enabled. */
public class TextureUnitArray {
    private final BooleanState[] texture1D = states();
    private final BooleanState[] texture2D = states();
    private final BooleanState[] texture3D = states();
    private final BooleanState[] cubeMap = states();

    private static BooleanState[] states() {
        BooleanState[] states = new BooleanState[32];
        for (int i = 0; i < states.length; i++) states[i] = new BooleanState();
        return states;
    }

    public BooleanState getTexture1DStates(int unit) { return texture1D[unit]; }
    public BooleanState getTextureUnitStates(int unit) { return texture2D[unit]; }
    public BooleanState getTexture3DStates(int unit) { return texture3D[unit]; }
    public BooleanState getTextureCubeMapStates(int unit) { return cubeMap[unit]; }
}
