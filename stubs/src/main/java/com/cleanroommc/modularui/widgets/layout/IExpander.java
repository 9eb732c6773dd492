// Stand-in for ModularUI2 (host GUI library, not served): a layout whose expanded children take the space left on its axis.
package com.cleanroommc.modularui.widgets.layout;

import com.cleanroommc.modularui.api.GuiAxis;

public interface IExpander {
    GuiAxis getExpandAxis();
}
