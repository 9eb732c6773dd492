// Stand-in for ModularUI2 (host GUI library, not served): a drop-down menu's panel of entries.
package com.cleanroommc.modularui.widgets.menu;

import com.cleanroommc.modularui.widget.ParentWidget;

public class Menu<W extends Menu<W>> extends ParentWidget<W> {
}
