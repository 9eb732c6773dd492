// Stand-in for ModularUI 1 (host GUI library, not served): a window: its size, background, widgets and synced widgets by id.
package com.gtnewhorizons.modularui.api.screen;

import com.gtnewhorizons.modularui.api.drawable.IDrawable;
import com.gtnewhorizons.modularui.api.math.Size;
import com.gtnewhorizons.modularui.api.widget.IWidgetParent;
import com.gtnewhorizons.modularui.api.widget.Widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModularWindow implements IWidgetParent {
    public final Map<Integer, Widget> syncedWidgets = new LinkedHashMap<>();
    private final Size size;
    private final IDrawable[] background;
    private final List<Widget> children;

    protected ModularWindow(Size size, IDrawable[] background, List<Widget> children) {
        this.size = size;
        this.background = background;
        this.children = children;
    }

    public static Builder builder(int width, int height) {
        return new Builder(new Size(width, height));
    }

    public Size getSize() { return size; }

    public IDrawable[] getBackground() { return background; }

    @Override
    public List<Widget> getChildren() { return Collections.unmodifiableList(children); }

    public static class Builder {
        private final Size size;
        private IDrawable[] background = new IDrawable[0];
        private final List<Widget> children = new ArrayList<>();

        protected Builder(Size size) {
            this.size = size;
        }

        public Builder setBackground(IDrawable... background) {
            this.background = background;
            return this;
        }

        public Builder widget(Widget widget) {
            children.add(widget);
            return this;
        }

        public ModularWindow build() {
            return new ModularWindow(size, background, new ArrayList<>(children));
        }
    }
}
