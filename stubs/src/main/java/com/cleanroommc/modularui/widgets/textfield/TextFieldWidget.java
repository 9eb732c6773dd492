// Stand-in for ModularUI2 (host GUI library, not served): a one-line text field bound to a value.
package com.cleanroommc.modularui.widgets.textfield;

import com.cleanroommc.modularui.api.value.IStringValue;
import com.cleanroommc.modularui.api.widget.IFocusedWidget;
import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.value.StringValue;
import com.cleanroommc.modularui.value.sync.SyncHandler;
import com.cleanroommc.modularui.value.sync.ValueSyncHandler;
import com.cleanroommc.modularui.widget.Widget;

import java.util.function.Function;
import java.util.regex.Pattern;

import org.lwjgl.input.Keyboard;

/**
 * Typed keys edit its text while it has the focus; the text goes to the value on each change
 * (autoUpdateOnChange) or when the focus leaves (Enter also leaves it), after the validator.
 */
public class TextFieldWidget extends Widget<TextFieldWidget> implements IFocusedWidget {
    private IStringValue<?> stringValue = new StringValue("");
    private String text;
    private int maxLength = 32;
    private Pattern pattern;
    private Function<String, String> validator = value -> value;
    private boolean autoUpdateOnChange;
    private boolean focusOnGuiOpen;
    private String hintText;
    private int textColor = 0xFFFFFFFF;
    private float scale = 1f;
    private Alignment textAlignment = Alignment.CenterLeft;
    private boolean focused;

    public TextFieldWidget() {
        height(18);
    }

    /** The value edited (a sync value is registered when the panel opens). */
    public TextFieldWidget value(IStringValue<?> stringValue) {
        this.stringValue = stringValue;
        if (stringValue instanceof ValueSyncHandler<?> syncHandler) setSyncHandler(syncHandler);
        return this;
    }

    @Override
    public boolean isValidSyncHandler(SyncHandler<?> syncHandler) {
        return syncHandler instanceof IStringValue<?>;
    }

    public TextFieldWidget setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    /** Only text matching the pattern may be typed. */
    public TextFieldWidget setPattern(Pattern pattern) {
        this.pattern = pattern;
        return this;
    }

    /** Turns the typed text into the text given to the value. */
    public TextFieldWidget setValidator(Function<String, String> validator) {
        this.validator = validator == null ? value -> value : validator;
        return this;
    }

    /** Whole numbers, clamped to the range. */
    public TextFieldWidget numbersInt(int min, int max) {
        setPattern(Pattern.compile("-?[0-9]*"));
        return setValidator(value -> {
            long number;
            try {
                number = value.isEmpty() || "-".equals(value) ? Math.max(min, 0) : Long.parseLong(value);
            } catch (NumberFormatException e) {
                number = max;
            }
            return Long.toString(Math.max(min, Math.min(max, number)));
        });
    }

    public TextFieldWidget autoUpdateOnChange(boolean autoUpdateOnChange) {
        this.autoUpdateOnChange = autoUpdateOnChange;
        return this;
    }

    public TextFieldWidget setFocusOnGuiOpen(boolean focusOnGuiOpen) {
        this.focusOnGuiOpen = focusOnGuiOpen;
        return this;
    }

    public TextFieldWidget hintText(String hintText) {
        this.hintText = hintText;
        return this;
    }

    public String getHintText() { return hintText; }

    public TextFieldWidget setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public TextFieldWidget setScale(float scale) {
        this.scale = scale;
        return this;
    }

    public TextFieldWidget setTextAlignment(Alignment textAlignment) {
        this.textAlignment = textAlignment;
        return this;
    }

    @Override
    public void afterInit() {
        if (focusOnGuiOpen) getContext().focus(this);
    }

    /** The text shown: the one typed while focused, else the value's. */
    public String getText() {
        if (focused && text != null) return text;
        String value = stringValue.getStringValue();
        return value == null ? "" : value;
    }

    public void setText(String text) {
        this.text = text;
        if (autoUpdateOnChange) commit();
    }

    public boolean isFocused() { return focused; }

    private void commit() {
        stringValue.setStringValue(validator.apply(text == null ? "" : text));
    }

    @Override
    public void onFocus(ModularGuiContext context) {
        focused = true;
        text = getValueText();
    }

    private String getValueText() {
        String value = stringValue.getStringValue();
        return value == null ? "" : value;
    }

    @Override
    public void onRemoveFocus(ModularGuiContext context) {
        if (!focused) return;
        commit();
        focused = false;
        text = null;
    }

    /** A click focuses the field. */
    @Override
    public Result onMousePressed(int mouseButton) {
        Result result = super.onMousePressed(mouseButton);
        if (result.accepts()) return result;
        getContext().focus(this);
        return Result.SUCCESS;
    }

    /** Typing while focused: characters are added (within the length and pattern), backspace deletes, Enter leaves. */
    @Override
    public Result onKeyPressed(char character, int keyCode) {
        if (!focused) return super.onKeyPressed(character, keyCode);
        if (keyCode == Keyboard.KEY_RETURN || keyCode == Keyboard.KEY_NUMPADENTER || keyCode == Keyboard.KEY_ESCAPE) {
            getContext().removeFocus();
            return Result.SUCCESS;
        }
        if (keyCode == Keyboard.KEY_BACK) {
            if (!text.isEmpty()) setText(text.substring(0, text.length() - 1));
            return Result.SUCCESS;
        }
        if (character >= ' ' && character != 127) {
            String typed = text + character;
            if (typed.length() <= maxLength && (pattern == null || pattern.matcher(typed).matches())) setText(typed);
            return Result.SUCCESS;
        }
        return Result.ACCEPT;
    }
}
