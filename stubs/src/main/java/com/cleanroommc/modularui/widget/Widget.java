// Stand-in for ModularUI2 (host GUI library, not served): a widget with its fluent setters.
package com.cleanroommc.modularui.widget;

import com.cleanroommc.modularui.api.GuiAxis;
import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.api.UpOrDown;
import com.cleanroommc.modularui.api.widget.IGuiAction;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.api.widget.Interactable;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.screen.RichTooltip;
import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.value.sync.SyncHandler;
import com.cleanroommc.modularui.widget.sizer.ResizeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Position and size rules, margin and padding, drawables, tooltip, update listener, enabled condition
 * and sync handler.
 */
public class Widget<W extends Widget<W>> extends AbstractWidget implements Interactable {
    private IDrawable[] background = {};
    private IDrawable[] overlay = {};
    private IDrawable[] hoverBackground;
    private IDrawable[] hoverOverlay;
    private IDrawable[] backgroundOverlay = {};
    private final RichTooltip tooltip = new RichTooltip();
    private Consumer<W> onUpdateListener;
    private String syncKey;
    private SyncHandler<?> syncHandler;
    private String widgetThemeName;
    private final List<IGuiAction.MousePressed> mousePressedActions = new ArrayList<>();
    private final List<IGuiAction.MouseScroll> mouseScrollActions = new ArrayList<>();
    private final List<IGuiAction.KeyPressed> keyPressedActions = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public W getThis() { return (W) this; }

    @Override
    public List<IWidget> getChildren() { return Collections.emptyList(); }

    // --- name, enabled state, updates

    public W name(String name) {
        setName(name);
        return getThis();
    }

    public W debugName(String name) {
        return name(name);
    }

    public W disabled() {
        setEnabled(false);
        return getThis();
    }

    /** Runs the listener each update; merged after an existing one. */
    public W onUpdateListener(Consumer<W> listener) {
        return onUpdateListener(listener, false);
    }

    public W onUpdateListener(Consumer<W> listener, boolean merge) {
        if (merge && onUpdateListener != null) {
            Consumer<W> previous = onUpdateListener;
            onUpdateListener = widget -> {
                previous.accept(widget);
                listener.accept(widget);
            };
        } else {
            onUpdateListener = listener;
        }
        return getThis();
    }

    @SuppressWarnings("unchecked")
    public Consumer<IWidget> getOnUpdateListener() { return (Consumer<IWidget>) (Consumer<?>) onUpdateListener; }

    /** The widget is enabled while the condition holds (checked each update). */
    public W setEnabledIf(Predicate<W> condition) {
        return onUpdateListener(widget -> widget.setEnabled(condition.test(widget)), true);
    }

    @Override
    public void onUpdate() {
        if (onUpdateListener != null) onUpdateListener.accept(getThis());
        if (tooltip.isAutoUpdate() && tooltip.hasBuilders()) tooltip.buildTooltip();
    }

    // --- position and size

    private ResizeNode node() { return resizer(); }

    public W size(int width, int height) {
        node().getSize(GuiAxis.X).setFixed(width);
        node().getSize(GuiAxis.Y).setFixed(height);
        return getThis();
    }

    public W size(int size) {
        return size(size, size);
    }

    public W width(int width) {
        node().getSize(GuiAxis.X).setFixed(width);
        return getThis();
    }

    public W height(int height) {
        node().getSize(GuiAxis.Y).setFixed(height);
        return getThis();
    }

    public W widthRel(float width) {
        node().getSize(GuiAxis.X).setRelative(width, 0, 0);
        return getThis();
    }

    public W heightRel(float height) {
        node().getSize(GuiAxis.Y).setRelative(height, 0, 0);
        return getThis();
    }

    public W widthRelOffset(float width, int offset) {
        node().getSize(GuiAxis.X).setRelative(width, offset, 0);
        return getThis();
    }

    public W heightRelOffset(float height, int offset) {
        node().getSize(GuiAxis.Y).setRelative(height, offset, 0);
        return getThis();
    }

    public W sizeRel(float width, float height) {
        return widthRel(width).heightRel(height);
    }

    public W sizeRel(float size) {
        return sizeRel(size, size);
    }

    public W fullWidth() {
        return widthRel(1f);
    }

    public W fullHeight() {
        return heightRel(1f);
    }

    public W full() {
        return sizeRel(1f);
    }

    public W coverChildren() {
        return coverChildrenWidth().coverChildrenHeight();
    }

    public W coverChildrenWidth() {
        node().getSize(GuiAxis.X).reset();
        node().setCoverChildren(GuiAxis.X, true);
        return getThis();
    }

    /** Covers the children's height, but is never lower than minHeight. */
    public W coverChildrenHeight(int minHeight) {
        node().setMinSize(GuiAxis.Y, minHeight);
        return coverChildrenHeight();
    }

    public W coverChildrenHeight() {
        node().getSize(GuiAxis.Y).reset();
        node().setCoverChildren(GuiAxis.Y, true);
        return getThis();
    }

    /** Takes the space left on the axis of the parent layout. */
    public W expanded() {
        node().setExpanded(true);
        return getThis();
    }

    public W pos(int x, int y) {
        return left(x).top(y);
    }

    public W left(int value) {
        node().getStart(GuiAxis.X).setFixed(value);
        return getThis();
    }

    public W top(int value) {
        node().getStart(GuiAxis.Y).setFixed(value);
        return getThis();
    }

    public W right(int value) {
        node().getEnd(GuiAxis.X).setFixed(value);
        return getThis();
    }

    public W bottom(int value) {
        node().getEnd(GuiAxis.Y).setFixed(value);
        return getThis();
    }

    public W leftRel(float value) {
        return leftRel(value, 0, value);
    }

    public W leftRel(float value, int offset, float anchor) {
        node().getStart(GuiAxis.X).setRelative(value, offset, anchor);
        return getThis();
    }

    public W topRel(float value) {
        return topRel(value, 0, value);
    }

    public W topRel(float value, int offset, float anchor) {
        node().getStart(GuiAxis.Y).setRelative(value, offset, anchor);
        return getThis();
    }

    public W rightRel(float value) {
        return rightRel(value, 0, value);
    }

    public W rightRel(float value, int offset, float anchor) {
        node().getEnd(GuiAxis.X).setRelative(value, offset, anchor);
        return getThis();
    }

    public W bottomRel(float value) {
        return bottomRel(value, 0, value);
    }

    public W bottomRel(float value, int offset, float anchor) {
        node().getEnd(GuiAxis.Y).setRelative(value, offset, anchor);
        return getThis();
    }

    /** Places the widget at the alignment's point of its parent. */
    public W align(Alignment alignment) {
        return leftRel(alignment.x).topRel(alignment.y);
    }

    public W center() {
        return align(Alignment.Center);
    }

    /** Positions and sizes against another widget instead of the parent. */
    public W relative(IWidget widget) {
        node().relative(widget.resizer());
        return getThis();
    }

    public W margin(int all) {
        getArea().getMargin().all(all);
        return getThis();
    }

    public W margin(int horizontal, int vertical) {
        getArea().getMargin().set(horizontal, horizontal, vertical, vertical);
        return getThis();
    }

    public W margin(int left, int right, int top, int bottom) {
        getArea().getMargin().set(left, right, top, bottom);
        return getThis();
    }

    public W marginTop(int value) {
        getArea().getMargin().top = value;
        return getThis();
    }

    public W marginBottom(int value) {
        getArea().getMargin().bottom = value;
        return getThis();
    }

    public W marginLeft(int value) {
        getArea().getMargin().left = value;
        return getThis();
    }

    public W marginRight(int value) {
        getArea().getMargin().right = value;
        return getThis();
    }

    public W padding(int all) {
        getArea().getPadding().all(all);
        return getThis();
    }

    public W padding(int horizontal, int vertical) {
        getArea().getPadding().set(horizontal, horizontal, vertical, vertical);
        return getThis();
    }

    public W padding(int left, int right, int top, int bottom) {
        getArea().getPadding().set(left, right, top, bottom);
        return getThis();
    }

    // --- drawables

    public W background(IDrawable... background) {
        this.background = background;
        return getThis();
    }

    public W overlay(IDrawable... overlay) {
        this.overlay = overlay;
        return getThis();
    }

    public W hoverBackground(IDrawable... hoverBackground) {
        this.hoverBackground = hoverBackground;
        return getThis();
    }

    public W hoverOverlay(IDrawable... hoverOverlay) {
        this.hoverOverlay = hoverOverlay;
        return getThis();
    }

    /** Drawn over the background, under the content. */
    public W backgroundOverlay(IDrawable... backgroundOverlay) {
        this.backgroundOverlay = backgroundOverlay;
        return getThis();
    }

    public IDrawable[] getBackgroundOverlay() { return backgroundOverlay; }

    public W disableHoverBackground() {
        return hoverBackground(IDrawable.NONE);
    }

    public IDrawable[] getBackground() { return background; }

    public IDrawable[] getOverlay() { return overlay; }

    public IDrawable[] getHoverBackground() { return hoverBackground; }

    public IDrawable[] getHoverOverlay() { return hoverOverlay; }

    public W widgetTheme(String themeName) {
        this.widgetThemeName = themeName;
        return getThis();
    }

    public String getWidgetThemeName() { return widgetThemeName; }

    // --- tooltip

    public RichTooltip getTooltip() { return tooltip; }

    /** Adds to the tooltip now. */
    public W tooltip(Consumer<RichTooltip> tooltipConsumer) {
        tooltipConsumer.accept(tooltip);
        return getThis();
    }

    /** Builds the tooltip each time it is shown. */
    public W tooltipBuilder(Consumer<RichTooltip> builder) {
        tooltip.tooltipBuilder(builder);
        return getThis();
    }

    public W tooltipDynamic(Consumer<RichTooltip> builder) {
        tooltip.tooltipBuilder(builder);
        tooltip.setAutoUpdate(true);
        return getThis();
    }

    public W tooltipAutoUpdate(boolean autoUpdate) {
        tooltip.setAutoUpdate(autoUpdate);
        return getThis();
    }

    public W addTooltipLine(String line) {
        tooltip.addLine(IKey.str(line));
        return getThis();
    }

    public W addTooltipLine(IDrawable line) {
        tooltip.addLine(line);
        return getThis();
    }

    public W addTooltipStringLines(Iterable<String> lines) {
        for (String line : lines) tooltip.addLine(IKey.str(line));
        return getThis();
    }

    /** The tooltip as shown now (its builders run, after its fixed lines if it has no builders). */
    public RichTooltip buildTooltip() {
        return tooltip.hasBuilders() ? tooltip.buildTooltip() : tooltip;
    }

    /** Whether the widget shows its hover background and tooltip when the mouse is over it. */
    public boolean canHover() { return true; }

    /** Whether the mouse is over the widget (there is no mouse here, so never). */
    public boolean isHovering() { return false; }

    // --- input

    /** Called when the widget is clicked; true if it took the press. */
    public W onMousePressed(IGuiAction.MousePressed action) {
        mousePressedActions.add(action);
        return getThis();
    }

    public W onMouseScrolled(IGuiAction.MouseScroll action) {
        mouseScrollActions.add(action);
        return getThis();
    }

    public W onKeyPressed(IGuiAction.KeyPressed action) {
        keyPressedActions.add(action);
        return getThis();
    }

    /** A click on the widget: its press listeners run until one takes it. */
    @Override
    public Result onMousePressed(int mouseButton) {
        for (IGuiAction.MousePressed action : mousePressedActions) {
            if (action.press(mouseButton)) return Result.SUCCESS;
        }
        return Result.IGNORE;
    }

    @Override
    public boolean onMouseScroll(UpOrDown scrollDirection, int amount) {
        for (IGuiAction.MouseScroll action : mouseScrollActions) {
            if (action.scroll(scrollDirection, amount)) return true;
        }
        return false;
    }

    @Override
    public Result onKeyPressed(char typedChar, int keyCode) {
        for (IGuiAction.KeyPressed action : keyPressedActions) {
            if (action.press(typedChar, keyCode)) return Result.SUCCESS;
        }
        return Result.IGNORE;
    }

    /** The context of the screen showing the widget's panel (a detached one where no screen shows it). */
    public ModularGuiContext getContext() {
        ModularPanel panel = getPanel();
        ModularScreen screen = panel == null ? null : panel.getScreen();
        if (screen != null) return screen.getContext();
        if (detachedContext == null) detachedContext = new ModularGuiContext(null);
        return detachedContext;
    }

    private ModularGuiContext detachedContext;

    // --- sync

    /** Uses the handler registered in the panel's sync manager under "name:0". */
    public W syncHandler(String name) {
        return syncHandler(name, 0);
    }

    public W syncHandler(String name, int id) {
        this.syncKey = PanelSyncManager.makeSyncKey(name, id);
        return getThis();
    }

    /** Binds a handler to the widget; if not registered, it is registered when the panel opens. */
    protected W setSyncHandler(SyncHandler<?> syncHandler) {
        if (syncHandler != null && !isValidSyncHandler(syncHandler)) {
            throw new IllegalArgumentException(syncHandler.getClass().getName() + " is not a valid sync handler for " + this);
        }
        this.syncHandler = syncHandler;
        onSyncHandlerSet(syncHandler);
        return getThis();
    }

    protected void onSyncHandlerSet(SyncHandler<?> syncHandler) {}

    public SyncHandler<?> getSyncHandler() { return syncHandler; }

    public String getSyncKey() { return syncKey; }

    public boolean isSynced() { return syncHandler != null; }

    /** Whether this widget can use the handler; widgets without sync take none. */
    public boolean isValidSyncHandler(SyncHandler<?> syncHandler) { return false; }
}
