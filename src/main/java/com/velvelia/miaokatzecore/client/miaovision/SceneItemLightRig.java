package com.velvelia.miaokatzecore.client.miaovision;

/** Fixed light levels used when lighting scene items. */
final class SceneItemLightRig {
    static final float AMBIENT = 0.70F;
    static final float KEY = 0.25F;
    static final float FILL = 0.15F;

    /**
     * Constants only; the private constructor blocks instantiation.
     */
    private SceneItemLightRig() {}
}
