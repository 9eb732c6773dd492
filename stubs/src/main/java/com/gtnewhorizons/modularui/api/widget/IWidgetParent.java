// Stand-in for ModularUI 1 (host GUI library, not served): a widget with children.
package com.gtnewhorizons.modularui.api.widget;

import java.util.List;

public interface IWidgetParent {
    List<Widget> getChildren();
}
