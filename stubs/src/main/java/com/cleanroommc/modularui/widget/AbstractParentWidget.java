// Stand-in for ModularUI2 (host GUI library, not served): a widget with children of one type.
package com.cleanroommc.modularui.widget;

import com.cleanroommc.modularui.api.widget.IWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AbstractParentWidget<I extends IWidget, W extends AbstractParentWidget<I, W>> extends Widget<W> {
    private final List<I> children = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public List<IWidget> getChildren() { return (List<IWidget>) (List<?>) children; }

    public List<I> getTypedChildren() { return Collections.unmodifiableList(children); }

    public W child(I child) {
        addChild(child, -1);
        return getThis();
    }

    public W childIf(boolean condition, I child) {
        return condition ? child(child) : getThis();
    }

    public W children(Iterable<? extends I> children) {
        for (I child : children) child(child);
        return getThis();
    }

    /** Adds at the index (-1 for the end); a widget already among the children is refused. */
    public boolean addChild(I child, int index) {
        if (child == null || child == this || children.contains(child)) {
            throw new IllegalArgumentException("Can't add " + child + " to " + this);
        }
        if (index < 0 || index > children.size()) children.add(child);
        else children.add(index, child);
        if (isValid()) child.initialise(this);
        return true;
    }

    /**
     * This stub only takes the child out of the list; ModularUI2 also disposes a removed child and
     * schedules a resize while the parent is valid.
     */
    public boolean remove(I child) {
        return children.remove(child);
    }

    public boolean remove(int index) {
        if (index < 0 || index >= children.size()) return false;
        children.remove(index);
        return true;
    }

    public void removeAll() {
        children.clear();
    }
}
