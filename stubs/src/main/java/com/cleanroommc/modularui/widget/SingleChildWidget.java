// Stand-in for ModularUI2 (host GUI library, not served): a widget with at most one child.
package com.cleanroommc.modularui.widget;

import com.cleanroommc.modularui.api.widget.IWidget;

import java.util.Collections;
import java.util.List;

public class SingleChildWidget<W extends SingleChildWidget<W>> extends Widget<W> {
    private IWidget child;

    @Override
    public List<IWidget> getChildren() {
        return child == null ? Collections.emptyList() : Collections.singletonList(child);
    }

    /** Sets the child (replacing any before it). */
    public W child(IWidget child) {
        this.child = child;
        if (child != null && isValid()) child.initialise(this);
        return getThis();
    }

    public IWidget getChild() { return child; }
}
