// Stand-in for ModularUI2 (host GUI library, not served): a tab button that shows page index of a paged widget's controller.
package com.cleanroommc.modularui.widgets;

import com.cleanroommc.modularui.widget.Widget;

public class PageButton extends Widget<PageButton> {
    private final int index;
    private final PagedWidget.Controller controller;

    public PageButton(int index, PagedWidget.Controller controller) {
        this.index = index;
        this.controller = controller;
    }

    public int getIndex() { return index; }

    public boolean isActive() { return controller.isInitialised() && controller.getActivePageIndex() == index; }

    @Override
    public Result onMousePressed(int mouseButton) {
        Result result = super.onMousePressed(mouseButton);
        if (result.accepts()) return result;
        if (!isActive()) controller.setPage(index);
        return Result.SUCCESS;
    }
}
