/*
 * Turns the server's formula text into display rows, one per line.
 */
package com.velvelia.gtsr.common.gui.mui2.cluster;

import java.util.ArrayList;
import java.util.List;

/**
 * The performance formula the server sends as {@code cl.f.formula}: one line per row.
 */
final class ClusterFormulaText {

    static final class Line {
        final String text;

        Line(String text) {
            this.text = text;
        }
    }

    private ClusterFormulaText() {}

    /** Non-empty lines of the text; none for null or blank text. */
    static Iterable<Line> parse(String formula) {
        List<Line> lines = new ArrayList<>();
        if (formula == null) return lines;
        // The text is split only at "\n", so a "\r" from CRLF text stays at the line's end. Lines
        // made only of whitespace are dropped, but kept lines keep their leading spaces; an empty
        // string yields no rows.
        for (String line : formula.split("\n")) if (!line.trim().isEmpty()) lines.add(new Line(line));
        return lines;
    }
}
