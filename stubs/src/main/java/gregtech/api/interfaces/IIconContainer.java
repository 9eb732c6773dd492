// Stand-in for GregTech 5 (host, not served): an icon and its overlay from a texture atlas.
package gregtech.api.interfaces;

import net.minecraft.util.IIcon;
import net.minecraft.util.ResourceLocation;

public interface IIconContainer {
    IIcon getIcon();

    IIcon getOverlayIcon();

    ResourceLocation getTextureFile();
}
