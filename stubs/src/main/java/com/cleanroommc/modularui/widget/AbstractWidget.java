// Stand-in for ModularUI2 (host GUI library, not served): the part of a widget every widget has.
package com.cleanroommc.modularui.widget;

import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.widget.sizer.Area;
import com.cleanroommc.modularui.widget.sizer.ResizeNode;

/**
 * Its area, resize node, parent, panel, name and enabled state.
 */
public abstract class AbstractWidget implements IWidget {
    private final Area area = new Area();
    private final ResizeNode resizer = new ResizeNode(this);
    private IWidget parent;
    private ModularPanel panel;
    private String name;
    private boolean enabled = true;
    private boolean valid;

    @Override
    public Area getArea() { return area; }

    @Override
    public ResizeNode resizer() { return resizer; }

    @Override
    public IWidget getParent() { return parent; }

    @Override
    public ModularPanel getPanel() { return panel; }

    @Override
    public boolean isValid() { return valid; }

    @Override
    public String getName() { return name; }

    protected void setName(String name) { this.name = name; }

    @Override
    public boolean isEnabled() { return enabled; }

    @Override
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    @Override
    public void initialise(IWidget parent) {
        this.parent = parent;
        this.panel = this instanceof ModularPanel self ? self : parent == null ? null : parent.getPanel();
        this.valid = true;
        onInit();
        for (IWidget child : getChildren()) child.initialise(this);
        afterInit();
    }

    /** Called when the widget joins its panel, before its children. */
    public void onInit() {}

    /** Called when the widget and its children have joined the panel. */
    public void afterInit() {}

    @Override
    public String toString() {
        return getClass().getSimpleName() + (name == null ? "" : "#" + name);
    }
}
