// Stand-in for ModularUI2 (host GUI library, not served): a progress bar filled to a value in [0, 1].
package com.cleanroommc.modularui.widgets;

import com.cleanroommc.modularui.api.value.IDoubleValue;
import com.cleanroommc.modularui.drawable.UITexture;
import com.cleanroommc.modularui.value.DoubleValue;
import com.cleanroommc.modularui.widget.Widget;

import java.util.function.DoubleSupplier;

public class ProgressWidget extends Widget<ProgressWidget> {
    private IDoubleValue<?> doubleValue;
    private UITexture texture;
    private int imageSize;

    public ProgressWidget value(IDoubleValue<?> value) {
        this.doubleValue = value;
        return this;
    }

    public ProgressWidget progress(DoubleSupplier progress) {
        return value(new DoubleValue.Dynamic(progress, null));
    }

    /** The bar's texture: empty above, full below, each imageSize high. */
    public ProgressWidget texture(UITexture texture, int imageSize) {
        this.texture = texture;
        // imageSize goes unread in this stub; the library uses it to split the texture into its
        // empty and full halves.
        this.imageSize = imageSize;
        return this;
    }

    public UITexture getTexture() { return texture; }

    public IDoubleValue<?> getDoubleValue() { return doubleValue; }

    public double getCurrentProgress() { return doubleValue == null ? 0 : doubleValue.getDoubleValue(); }
}
