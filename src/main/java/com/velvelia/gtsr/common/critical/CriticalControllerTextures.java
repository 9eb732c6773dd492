/*
 * Supplies the texture layers for controller faces of both V1 and V2 machines. register installs
 * the two casing textures once, and both get overloads read those casings back by index. Any side
 * other than the facing gets only the casing; the facing side gets the casing, a base icon and a
 * glowing icon. V1 picks stock overlays by machine kind and active flag, while V2 uses V2Icon
 * containers that fetch material icons on the client when drawn.
 */
package com.velvelia.gtsr.common.critical;

import com.velvelia.gtsr.client.critical.CriticalMaterialTextures;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import gregtech.api.enums.Textures;
import gregtech.api.interfaces.IIconContainer;
import gregtech.api.interfaces.ITexture;
import gregtech.api.render.TextureFactory;
import gregtech.api.util.GTUtility;

import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.util.IIcon;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.util.ForgeDirection;

/** Casing and controller front textures for V1 and V2 controllers. */
public final class CriticalControllerTextures {

    /**
     * Casing ids passed to the GregTech casing texture table; casingIndex exposes them so other
     * code can refer to the same casings.
     */
    private static final int CASING_INDEX = 15872;
    private static final int V2_CASING_INDEX = 15873;
    /**
     * Guards register so its body runs only once; later calls return immediately.
     */
    private static boolean registered;

    private CriticalControllerTextures() {}

    public static void register() {
        if (registered) return;
        GTUtility.addTexturePage((byte) 124);
        Textures.BlockIcons.setCasingTextureForId(CASING_INDEX,
                TextureFactory.of(CriticalMaterials.loomBlock("graphite", false), 0));
        Textures.BlockIcons.setCasingTextureForId(V2_CASING_INDEX,
                TextureFactory.of(CriticalMaterials.block("v2_reinforced_panel", false), 0));
        registered = true;
    }

    /**
     * Always the V1 index; callers needing the V2 casing use the boolean overload.
     */
    public static int casingIndex() {
        return CASING_INDEX;
    }

    public static int casingIndex(boolean v2) {
        return v2 ? V2_CASING_INDEX : CASING_INDEX;
    }

    /** V2 controllers use material icons on the front; the active flag only affects V1. */
    public static ITexture[] get(CriticalMachineKind kind, ForgeDirection side,
            ForgeDirection facing, boolean active, boolean v2) {
        // Non-V2 requests go to the V1 overload, which honours active.
        if (!v2) return get(kind, side, facing, active);
        ITexture casing = Textures.BlockIcons.getCasingTextureForId(V2_CASING_INDEX);
        // Only the facing side carries the controller front; other sides show the V2 casing alone.
        if (side != facing) return new ITexture[] { casing };
        // A null kind selects the loom machine controller alias and material face 2; any kind
        // selects the GT controller alias with face 3.
        String alias = kind == null ? "v2_loom_machine_controller" : "v2_gt_controller";
        int materialFace = kind == null ? 2 : 3;
        // Layer order is casing, then the plain material icon, then the emissive one marked to
        // glow; unlike V1, these icons do not change with active.
        return new ITexture[] { casing,
                TextureFactory.builder().addIcon(new V2Icon(alias, materialFace, false))
                        .extFacing().build(),
                TextureFactory.builder().addIcon(new V2Icon(alias, materialFace, true))
                        .extFacing().glow().build() };
    }

    /**
     * Defers the icon lookup to the client at draw time, passing its alias, face and emission flag
     * to CriticalMaterialTextures with the remaining arguments fixed at 0 and true.
     */
    private static final class V2Icon implements IIconContainer {
        private final String alias;
        private final int face;
        private final boolean emission;

        private V2Icon(String alias, int face, boolean emission) {
            this.alias = alias;
            this.face = face;
            this.emission = emission;
        }

        @Override
        @SideOnly(Side.CLIENT)
        public IIcon getIcon() {
            return CriticalMaterialTextures.icon(alias, face, 0, emission, true);
        }

        @Override
        @SideOnly(Side.CLIENT)
        public IIcon getOverlayIcon() {
            // No separate overlay; the whole look comes from getIcon.
            return null;
        }

        @Override
        @SideOnly(Side.CLIENT)
        public ResourceLocation getTextureFile() {
            // Icons are resolved from the block texture atlas.
            return TextureMap.field_110575_b;
        }
    }

    /** V1 controller front overlays, chosen by machine kind. */
    public static ITexture[] get(CriticalMachineKind kind, ForgeDirection side,
            ForgeDirection facing, boolean active) {
        ITexture casing = Textures.BlockIcons.getCasingTextureForId(CASING_INDEX);
        if (side != facing) return new ITexture[] { casing };
        // Each array holds idle, active, idle glow and active glow icons, so active selects
        // indices 1 and 3 and idle selects 0 and 2.
        IIconContainer[] icons = icons(kind);
        return new ITexture[] { casing,
                TextureFactory.builder().addIcon(icons[active ? 1 : 0]).extFacing().build(),
                TextureFactory.builder().addIcon(icons[active ? 3 : 2]).extFacing().glow()
                        .build() };
    }

    private static IIconContainer[] icons(CriticalMachineKind kind) {
        // A null kind falls back to the assembly line overlays.
        if (kind == null)
            return new IIconContainer[] {
                    Textures.BlockIcons.OVERLAY_FRONT_ASSEMBLY_LINE,
                    Textures.BlockIcons.OVERLAY_FRONT_ASSEMBLY_LINE_ACTIVE,
                    Textures.BlockIcons.OVERLAY_FRONT_ASSEMBLY_LINE_GLOW,
                    Textures.BlockIcons.OVERLAY_FRONT_ASSEMBLY_LINE_ACTIVE_GLOW };
        // A switch expression without a default must cover every kind, so adding a kind without a
        // case here fails to compile.
        return switch (kind) {
            // Each case lists the four icons of one stock front overlay in the index order read
            // above.
            case SOLAR -> new IIconContainer[] {
                    Textures.BlockIcons.OVERLAY_FRONT_LARGE_BOILER,
                    Textures.BlockIcons.OVERLAY_FRONT_LARGE_BOILER_ACTIVE,
                    Textures.BlockIcons.OVERLAY_FRONT_LARGE_BOILER_GLOW,
                    Textures.BlockIcons.OVERLAY_FRONT_LARGE_BOILER_ACTIVE_GLOW };
            case TURBINE -> new IIconContainer[] {
                    Textures.BlockIcons.OVERLAY_FRONT_DIESEL_ENGINE,
                    Textures.BlockIcons.OVERLAY_FRONT_DIESEL_ENGINE_ACTIVE,
                    Textures.BlockIcons.OVERLAY_FRONT_DIESEL_ENGINE_GLOW,
                    Textures.BlockIcons.OVERLAY_FRONT_DIESEL_ENGINE_ACTIVE_GLOW };
            case PROCESSING -> new IIconContainer[] {
                    Textures.BlockIcons.OVERLAY_FRONT_MULTI_COMPRESSOR,
                    Textures.BlockIcons.OVERLAY_FRONT_MULTI_COMPRESSOR_ACTIVE,
                    Textures.BlockIcons.OVERLAY_FRONT_MULTI_COMPRESSOR_GLOW,
                    Textures.BlockIcons.OVERLAY_FRONT_MULTI_COMPRESSOR_ACTIVE_GLOW };
            case ENTANGLER -> new IIconContainer[] {
                    Textures.BlockIcons.OVERLAY_FRONT_LARGE_CHEMICAL_REACTOR,
                    Textures.BlockIcons.OVERLAY_FRONT_LARGE_CHEMICAL_REACTOR_ACTIVE,
                    Textures.BlockIcons.OVERLAY_FRONT_LARGE_CHEMICAL_REACTOR_GLOW,
                    Textures.BlockIcons.OVERLAY_FRONT_LARGE_CHEMICAL_REACTOR_ACTIVE_GLOW };
            case SUN -> new IIconContainer[] {
                    Textures.BlockIcons.OVERLAY_FRONT_ELECTRIC_BLAST_FURNACE,
                    Textures.BlockIcons.OVERLAY_FRONT_ELECTRIC_BLAST_FURNACE_ACTIVE,
                    Textures.BlockIcons.OVERLAY_FRONT_ELECTRIC_BLAST_FURNACE_GLOW,
                    Textures.BlockIcons.OVERLAY_FRONT_ELECTRIC_BLAST_FURNACE_ACTIVE_GLOW };
            case DIMENSION -> new IIconContainer[] {
                    Textures.BlockIcons.OVERLAY_FRONT_SCANNER,
                    Textures.BlockIcons.OVERLAY_FRONT_SCANNER_ACTIVE,
                    Textures.BlockIcons.OVERLAY_FRONT_SCANNER_GLOW,
                    Textures.BlockIcons.OVERLAY_FRONT_SCANNER_ACTIVE_GLOW };
            case BATTERY -> new IIconContainer[] {
                    Textures.BlockIcons.OVERLAY_FRONT_VACUUM_FREEZER,
                    Textures.BlockIcons.OVERLAY_FRONT_VACUUM_FREEZER_ACTIVE,
                    Textures.BlockIcons.OVERLAY_FRONT_VACUUM_FREEZER_GLOW,
                    Textures.BlockIcons.OVERLAY_FRONT_VACUUM_FREEZER_ACTIVE_GLOW };
            case ASSEMBLY -> new IIconContainer[] {
                    Textures.BlockIcons.OVERLAY_FRONT_ASSEMBLY_MATRIX,
                    Textures.BlockIcons.OVERLAY_FRONT_ASSEMBLY_MATRIX_ACTIVE,
                    Textures.BlockIcons.OVERLAY_FRONT_ASSEMBLY_MATRIX_GLOW,
                    Textures.BlockIcons.OVERLAY_FRONT_ASSEMBLY_MATRIX_ACTIVE_GLOW };
            case ACCELERATOR -> new IIconContainer[] {
                    Textures.BlockIcons.OVERLAY_FRONT_OIL_CRACKER,
                    Textures.BlockIcons.OVERLAY_FRONT_OIL_CRACKER_ACTIVE,
                    Textures.BlockIcons.OVERLAY_FRONT_OIL_CRACKER_GLOW,
                    Textures.BlockIcons.OVERLAY_FRONT_OIL_CRACKER_ACTIVE_GLOW };
        };
    }
}
