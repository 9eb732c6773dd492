// Stand-in for ModularUI2 (host GUI library, not served): pages of which one shows at a time; a controller switches them from elsewhere.
package com.cleanroommc.modularui.widgets;

import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.widget.ParentWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

public class PagedWidget<W extends PagedWidget<W>> extends ParentWidget<W> {
    private final List<IWidget> pages = new ArrayList<>();
    private int currentPageIndex;
    private Controller controller;
    private IntConsumer onPageChange;

    public W addPage(IWidget page) {
        pages.add(page);
        child(page);
        page.setEnabled(pages.size() - 1 == currentPageIndex);
        return getThis();
    }

    public List<IWidget> getPages() { return pages; }

    public W controller(Controller controller) {
        this.controller = controller;
        controller.setPagedWidget(this);
        return getThis();
    }

    /** The page shown when the widget opens. */
    public W initialPage(int page) {
        this.currentPageIndex = page;
        for (int i = 0; i < pages.size(); i++) pages.get(i).setEnabled(i == page);
        return getThis();
    }

    public W onPageChange(IntConsumer onPageChange) {
        this.onPageChange = onPageChange;
        return getThis();
    }

    /** Shows the page (and hides the others). */
    public void setPage(int page) {
        if (page < 0 || page >= pages.size()) throw new IndexOutOfBoundsException("Page " + page + " of " + pages.size());
        currentPageIndex = page;
        for (int i = 0; i < pages.size(); i++) pages.get(i).setEnabled(i == page);
        if (onPageChange != null) onPageChange.accept(page);
    }

    public int getCurrentPageIndex() { return currentPageIndex; }

    public IWidget getCurrentPage() { return pages.isEmpty() ? null : pages.get(currentPageIndex); }

    @Override
    public void afterInit() {
        if (!pages.isEmpty()) setPage(Math.min(currentPageIndex, pages.size() - 1));
    }

    /** Switches the pages of the paged widget it is bound to. */
    public static class Controller {
        private PagedWidget<?> pagedWidget;

        void setPagedWidget(PagedWidget<?> pagedWidget) { this.pagedWidget = pagedWidget; }

        public boolean isInitialised() { return pagedWidget != null; }

        public int getActivePageIndex() { return pagedWidget.getCurrentPageIndex(); }

        public IWidget getActivePage() { return pagedWidget.getCurrentPage(); }

        public void setPage(int page) { pagedWidget.setPage(page); }
    }
}
