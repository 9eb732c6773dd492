// Stand-in for ModularUI2 (host GUI library, not served): a widget of a panel's tree.
package com.cleanroommc.modularui.api.widget;

import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.widget.sizer.Area;
import com.cleanroommc.modularui.widget.sizer.ResizeNode;

import java.util.List;

public interface IWidget {
    Area getArea();

    ResizeNode resizer();

    List<IWidget> getChildren();

    default boolean hasChildren() { return !getChildren().isEmpty(); }

    String getName();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    IWidget getParent();

    ModularPanel getPanel();

    boolean isValid();

    /** Joins the widget to its parent and panel (and, through it, its children). */
    void initialise(IWidget parent);

    /** Called each client tick while the screen is open. */
    void onUpdate();

    /** Draws over the widget's content (nothing is drawn here: there is no window). */
    default void postDraw(ModularGuiContext context, boolean transformed) {}

    /** Called after the widget's size is worked out. */
    default void postResize() {}

    default int getDefaultWidth() { return 18; }

    default int getDefaultHeight() { return 18; }
}
