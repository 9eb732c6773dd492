// Stand-in for ModularUI2 (host GUI library, not served): a button that opens a drop-down menu (made by createMenu when it opens) below itself.
package com.cleanroommc.modularui.widgets.menu;

import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.widget.Widget;

import java.util.Collections;
import java.util.List;

public abstract class AbstractMenuButton<W extends AbstractMenuButton<W>> extends Widget<W> {
    protected boolean openOnHover = true;
    private Menu<?> menu;

    protected AbstractMenuButton(String name) {
        name(name);
    }

    protected abstract Menu<?> createMenu();

    public boolean isMenuOpen() { return menu != null; }

    public Menu<?> getMenu() { return menu; }

    public void openMenu() {
        if (menu != null) return;
        menu = createMenu();
        menu.topRel(1f, 0, 0);
        if (isValid()) menu.initialise(this);
    }

    /** Closes the menu (and, if asked, the menus it was opened from). */
    public void closeMenu(boolean closeParents) {
        menu = null;
        if (closeParents && getParent() instanceof Menu<?>) {
            for (IWidget ancestor = getParent(); ancestor != null; ancestor = ancestor.getParent()) {
                if (ancestor instanceof AbstractMenuButton<?> button) {
                    button.closeMenu(true);
                    break;
                }
            }
        }
    }

    @Override
    public List<IWidget> getChildren() {
        return menu == null ? Collections.emptyList() : Collections.singletonList(menu);
    }

    /** A click opens the menu, or closes it if open. */
    @Override
    public Result onMousePressed(int mouseButton) {
        Result result = super.onMousePressed(mouseButton);
        if (result.accepts()) return result;
        if (menu == null) openMenu();
        else closeMenu(false);
        return Result.SUCCESS;
    }
}
