// Stand-in for ModularUI2 (host GUI library, not served): walks widget trees: registers their sync handlers, finds widgets, and lays a panel out.
package com.cleanroommc.modularui.widget;

import com.cleanroommc.modularui.api.layout.ILayoutWidget;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.value.sync.SyncHandler;
import com.cleanroommc.modularui.widget.sizer.ResizeNode;
import com.cleanroommc.modularui.widgets.layout.IExpander;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class WidgetTree {
    /** Prefix of the keys under which handlers bound only to a widget are registered. */
    public static final String AUTO_SYNC_PREFIX = "_auto_sync_";

    private WidgetTree() {}

    /** The widget and all below it, parents before children. */
    public static List<IWidget> getAllChildrenAndSelf(IWidget parent) {
        List<IWidget> all = new ArrayList<>();
        collect(parent, all);
        return all;
    }

    private static void collect(IWidget widget, List<IWidget> all) {
        all.add(widget);
        for (IWidget child : widget.getChildren()) collect(child, all);
    }

    /** The first widget of the type (in tree order) that passes the test, or null. */
    public static <T extends IWidget> T findFirst(IWidget parent, Class<T> type, Predicate<T> test) {
        for (IWidget widget : getAllChildrenAndSelf(parent)) {
            if (type.isInstance(widget) && (test == null || test.test(type.cast(widget)))) return type.cast(widget);
        }
        return null;
    }

    /** The first widget with the name, or null. */
    public static IWidget findByName(IWidget parent, String name) {
        return findFirst(parent, IWidget.class, widget -> name.equals(widget.getName()));
    }

    /**
     * Binds each widget's sync handler: a widget naming a key takes the handler registered under it;
     * a handler bound only to a widget is registered under an automatic key.
     */
    public static void collectSyncValues(PanelSyncManager syncManager, IWidget panel) {
        int auto = 0;
        for (IWidget widget : getAllChildrenAndSelf(panel)) {
            if (!(widget instanceof Widget<?> synced)) continue;
            if (synced.getSyncKey() != null) {
                SyncHandler<?> handler = syncManager.getSyncHandler(synced.getSyncKey());
                if (handler == null) handler = syncManager.provideSyncHandler(synced.getSyncKey());
                if (handler == null) throw new IllegalStateException("No sync handler " + synced.getSyncKey() + " for " + widget);
                synced.setSyncHandler(handler);
            } else if (synced.getSyncHandler() != null && !syncManager.hasSyncHandler(synced.getSyncHandler())) {
                String key;
                do {
                    key = AUTO_SYNC_PREFIX + auto++;
                } while (syncManager.getSyncHandler(PanelSyncManager.makeSyncKey(key, 0)) != null);
                syncManager.syncValue(key, synced.getSyncHandler());
            }
        }
    }

    /** Lays the tree out: passes of resizing and layout until everything is worked out (at most 8). */
    public static boolean resize(IWidget root, ResizeNode screen) {
        List<IWidget> all = getAllChildrenAndSelf(root);
        bind(root, screen);
        for (IWidget widget : all) {
            ResizeNode parent = widget.resizer().getParent();
            widget.resizer().initResizing(false);
            widget.resizer().checkExpanded(parent != null && parent.getWidget() instanceof IExpander expander ? expander.getExpandAxis() : null);
        }
        boolean done = false;
        for (int pass = 0; pass < 8 && !done; pass++) {
            for (IWidget widget : all) {
                ResizeNode parent = widget.resizer().getParent();
                widget.resizer().resize(parent != null && parent.isLayout());
            }
            done = true;
            for (int i = all.size() - 1; i >= 0; i--) {
                IWidget widget = all.get(i);
                ResizeNode node = widget.resizer();
                if (widget instanceof ILayoutWidget) {
                    boolean layoutDone = node.layoutChildren();
                    node.postResize();
                    layoutDone &= node.postLayoutChildren();
                    node.setLayoutDone(layoutDone);
                }
                node.postResize();
                boolean children = true;
                for (IWidget child : widget.getChildren()) children &= !child.isEnabled() || child.resizer().isFullyCalculated(node.isLayout());
                node.setChildrenResized(children);
            }
            for (IWidget widget : all) {
                if (widget.isEnabled() && !widget.resizer().isFullyCalculated(widget.resizer().getParent() != null && widget.resizer().getParent().isLayout())) done = false;
            }
        }
        for (IWidget widget : all) widget.resizer().preApplyPos();
        return done;
    }

    private static void bind(IWidget widget, ResizeNode parent) {
        widget.resizer().initialize(parent, parent);
        for (IWidget child : widget.getChildren()) bind(child, widget.resizer());
    }
}
