// Stand-in for GregTech 5 (host, not served): the ModularUI2 textures GT's screens use.
package gregtech.api.modularui2;

import com.cleanroommc.modularui.drawable.UITexture;

public final class GTGuiTextures {
    public static final UITexture SLOT_ITEM_DARK = UITexture.builder().location("gregtech", "gui/slot/item_dark").imageSize(18, 18).adaptable(1).build();
    public static final UITexture PROGRESSBAR_ARROW_STANDARD = UITexture.builder().location("gregtech", "gui/progressbar/arrow_standard").imageSize(20, 40).build();
    public static final UITexture BUTTON_STANDARD = UITexture.builder().location("gregtech", "gui/button/standard").imageSize(18, 18).adaptable(1).build();
    public static final UITexture OVERLAY_BUTTON_POWER_SWITCH_ON = UITexture.builder().location("gregtech", "gui/overlay_button/power_switch_on").imageSize(16, 16).build();
    public static final UITexture OVERLAY_BUTTON_POWER_SWITCH_OFF = UITexture.builder().location("gregtech", "gui/overlay_button/power_switch_off").imageSize(16, 16).build();
    public static final UITexture OVERLAY_BUTTON_STRUCTURE_UPDATE = UITexture.builder().location("gregtech", "gui/overlay_button/structure_update").imageSize(16, 16).build();
    public static final UITexture PICTURE_ARROW_DOUBLE = UITexture.builder().location("gregtech", "gui/picture/arrow_double").imageSize(12, 18).build();

    private GTGuiTextures() {}
}
