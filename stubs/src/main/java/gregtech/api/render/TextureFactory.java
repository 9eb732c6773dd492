// Stand-in for GregTech 5 (host, not served): makes machine side textures from icons or blocks.
package gregtech.api.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import gregtech.api.interfaces.IIconContainer;
import gregtech.api.interfaces.ITexture;
import net.minecraft.block.Block;

public final class TextureFactory {
    private TextureFactory() {}

    /** A texture drawing these icons in layers. */
    public static ITexture of(IIconContainer... icons) { return new IconTexture(Arrays.asList(icons), false, false); }

    /** A texture copying a block's sides. */
    public static ITexture of(Block block, int meta) { return new BlockTexture(block, meta); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private final List<IIconContainer> icons = new ArrayList<>();
        private boolean extFacing;
        private boolean glow;

        public Builder addIcon(IIconContainer... icons) {
            this.icons.addAll(Arrays.asList(icons));
            return this;
        }

        /** The icons turn with the machine's extended facing. */
        public Builder extFacing() {
            extFacing = true;
            return this;
        }

        /** The icons are drawn at full brightness. */
        public Builder glow() {
            glow = true;
            return this;
        }

        public ITexture build() { return new IconTexture(new ArrayList<>(icons), extFacing, glow); }
    }

    /** Icon layers. */
    public static final class IconTexture implements ITexture {
        public final List<IIconContainer> icons;
        public final boolean extFacing;
        public final boolean glow;

        /**
         * Only records the icons and flags, and nothing here draws them, while GT's textures
         * render on the machine's faces.
         */
        IconTexture(List<IIconContainer> icons, boolean extFacing, boolean glow) {
            this.icons = icons;
            this.extFacing = extFacing;
            this.glow = glow;
        }
    }

    /** A block's own sides. */
    public static final class BlockTexture implements ITexture {
        public final Block block;
        public final int meta;

        BlockTexture(Block block, int meta) {
            this.block = block;
            this.meta = meta;
        }
    }
}
