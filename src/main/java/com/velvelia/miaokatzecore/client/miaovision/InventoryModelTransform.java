package com.velvelia.miaokatzecore.client.miaovision;

/**
 * Translation and scale applied before an inventory item renderer draws its
 * model into the unit body.
 */
final class InventoryModelTransform {
    /**
     * Maps a model spanning 0..1 on each axis onto the unit body centred on the origin.
     */
    private static final InventoryModelTransform BLOCK =
            new InventoryModelTransform(-0.5, -0.5, -0.5, 1.0, 1.0, 1.0);
    /**
     * Maps 16-pixel model space into the unit body with y flipped. For example, pixel x 0..16
     * becomes -0.5..0.5, pixel y 0 becomes 0.5, y 16 becomes -0.5, and z 0..16 becomes 0..1.
     */
    private static final InventoryModelTransform PIXELS =
            new InventoryModelTransform(-0.5, 0.5, 0, 0.0625, -0.0625, 0.0625);

    final double translateX;
    final double translateY;
    final double translateZ;
    final double scaleX;
    final double scaleY;
    final double scaleZ;

    private InventoryModelTransform(double translateX, double translateY,
            double translateZ, double scaleX, double scaleY, double scaleZ) {
        this.translateX = translateX;
        this.translateY = translateY;
        this.translateZ = translateZ;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.scaleZ = scaleZ;
    }

    static InventoryModelTransform forHelper(boolean inventoryBlock) {
        return inventoryBlock ? BLOCK : PIXELS;
    }

    /** Item sprite index zero is the terrain atlas; every other atlas is items. */
    static boolean blockAtlas(int itemSpriteNumber) {
        return itemSpriteNumber == 0;
    }

    /**
     * With PIXELS, x(8) = -0.5 + 0.0625 * 8 = 0, the body centre.
     */
    double x(double modelX) {
        return translateX + scaleX * modelX;
    }

    double y(double modelY) {
        return translateY + scaleY * modelY;
    }

    double z(double modelZ) {
        return translateZ + scaleZ * modelZ;
    }
}
