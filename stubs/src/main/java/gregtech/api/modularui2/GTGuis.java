// Stand-in for GregTech 5 (host, not served): GT's ModularUI2 switches and panel helpers.
package gregtech.api.modularui2;

import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.widgets.ButtonWidget;

public final class GTGuis {
    /** Machines that have a ModularUI2 screen use it (GT's global switch, on). */
    public static boolean GLOBAL_SWITCH_MUI2 = true;

    private GTGuis() {}

    /** A pop-up panel with a close button in its corner. */
    public static ModularPanel createPopUpPanel(String name) {
        return new ModularPanel(name).child(ButtonWidget.panelCloseButton().top(5).right(5));
    }
}
