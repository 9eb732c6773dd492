// Stand-in for ModularUI2 (host GUI library, not served): a widget with children.
package com.cleanroommc.modularui.widget;

import com.cleanroommc.modularui.api.widget.IWidget;

public class ParentWidget<W extends ParentWidget<W>> extends AbstractParentWidget<IWidget, W> {
}
