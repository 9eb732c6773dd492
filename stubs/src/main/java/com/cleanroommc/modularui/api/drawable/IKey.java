// Stand-in for ModularUI2 (host GUI library, not served): a text.
package com.cleanroommc.modularui.api.drawable;

import com.cleanroommc.modularui.drawable.text.DynamicKey;
import com.cleanroommc.modularui.drawable.text.LangKey;
import com.cleanroommc.modularui.drawable.text.StringKey;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.widgets.TextWidget;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.util.StatCollector;

/**
 * A fixed string, a translation key (looked up when read), or a supplier (read when read); with a
 * colour, scale, shadow and alignment for drawing.
 */
public interface IKey extends IDrawable {
    IKey EMPTY = new StringKey("");

    static IKey str(String text) {
        return new StringKey(text);
    }

    static IKey str(String format, Object... args) {
        return new StringKey(String.format(format, args));
    }

    static IKey lang(String key) {
        return new LangKey(key, new Object[0]);
    }

    static IKey lang(String key, Object... args) {
        return new LangKey(key, args);
    }

    /** A translation key read from the supplier each time the text is read. */
    static IKey lang(Supplier<String> key) {
        return new DynamicKey(() -> StatCollector.func_74838_a(key.get()));
    }

    static IKey dynamic(Supplier<String> text) {
        return new DynamicKey(text);
    }

    static IKey dynamicKey(Supplier<IKey> key) {
        return new DynamicKey(() -> {
            IKey current = key.get();
            return current == null ? "" : current.getFormatted();
        });
    }

    /** The text without the key's own formatting. */
    String get();

    /** The text as drawn, with the key's formatting codes. */
    default String getFormatted() {
        return get();
    }

    IKey color(int color);

    /** A colour read each time the text is drawn. */
    IKey color(IntSupplier color);

    Integer getColor();

    IKey scale(float scale);

    float getScale();

    IKey shadow(boolean shadow);

    Boolean getShadow();

    IKey alignment(Alignment alignment);

    Alignment getAlignment();

    @Override
    default TextWidget<?> asWidget() {
        return new TextWidget<>(this);
    }
}
