// Stand-in for ModularUI2 (host GUI library, not served): a grid: rows of children in equal cells (the largest child's size).
package com.cleanroommc.modularui.widgets.layout;

import com.cleanroommc.modularui.api.layout.ILayoutWidget;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.widget.ScrollWidget;

import java.util.ArrayList;
import java.util.List;

public class Grid extends ScrollWidget<Grid> implements ILayoutWidget {
    @FunctionalInterface
    public interface IndexedElementMapper<T> {
        T apply(int x, int y, int index);
    }

    private final List<List<IWidget>> rows = new ArrayList<>();

    public Grid() {
        super(null, null);
    }

    /** width columns by height rows, each cell made by the function (index counts row by row). */
    public Grid gridOfWidthHeight(int width, int height, IndexedElementMapper<IWidget> function) {
        for (int y = 0; y < height; y++) {
            List<IWidget> row = new ArrayList<>();
            for (int x = 0; x < width; x++) {
                IWidget cell = function.apply(x, y, y * width + x);
                row.add(cell);
                if (cell != null) child(cell);
            }
            rows.add(row);
        }
        return this;
    }

    @Override
    public boolean layoutWidgets() {
        int cellWidth = 0;
        int cellHeight = 0;
        for (IWidget child : getChildren()) {
            if (!child.resizer().isWidthCalculated() || !child.resizer().isHeightCalculated()) return false;
            cellWidth = Math.max(cellWidth, child.getArea().width);
            cellHeight = Math.max(cellHeight, child.getArea().height);
        }
        for (int y = 0; y < rows.size(); y++) {
            List<IWidget> row = rows.get(y);
            for (int x = 0; x < row.size(); x++) {
                IWidget cell = row.get(x);
                if (cell == null) continue;
                cell.resizer().setRelativePos(com.cleanroommc.modularui.api.GuiAxis.X, getArea().getPadding().left + x * cellWidth);
                cell.resizer().setRelativePos(com.cleanroommc.modularui.api.GuiAxis.Y, getArea().getPadding().top + y * cellHeight);
            }
        }
        return true;
    }
}
