// Stand-in for StructureLib (host, not served): a structure definition built from string shapes and element symbols.
package com.gtnewhorizon.structurelib.structure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shapes are {@code String[c][b]} rows whose characters are the cells along a; a space and the
 * controller mark {@code '~'} are not checked, {@code '-'} is air unless an element is given for
 * it, and every other character names an element added with {@link Builder#addElement}.
 */
public class StructureDefinition<T> implements IStructureDefinition<T> {
    private final Map<Character, IStructureElement<T>> elements;
    private final Map<String, String[][]> shapes;
    private final Map<String, IStructureElement<T>[]> structures = new HashMap<>();

    private StructureDefinition(Map<Character, IStructureElement<T>> elements, Map<String, String[][]> shapes) {
        this.elements = elements;
        this.shapes = shapes;
        for (Map.Entry<String, String[][]> shape : shapes.entrySet()) compile(shape.getKey(), shape.getValue());
    }

    public static <B> Builder<B> builder() { return new Builder<>(); }

    @SuppressWarnings("unchecked")
    private void compile(String name, String[][] shape) {
        List<IStructureElement<T>> cells = new ArrayList<>();
        int[] walk = new int[3];
        for (int c = 0; c < shape.length; c++) {
            for (int b = 0; b < shape[c].length; b++) {
                String row = shape[c][b];
                for (int a = 0; a < row.length(); a++) {
                    char symbol = row.charAt(a);
                    if (symbol == ' ' || symbol == '~') continue;
                    IStructureElement<T> element = elements.get(symbol);
                    if (element == null && symbol == '-') element = StructureUtility.isAir();
                    if (element == null) {
                        throw new IllegalArgumentException("Shape " + name + " uses undefined element '" + symbol + "'");
                    }
                    if (walk[0] != a || walk[1] != b || walk[2] != c) {
                        cells.add(StructureUtility.step(a - walk[0], b - walk[1], c - walk[2]));
                    }
                    cells.add(element);
                    walk[0] = a + 1;
                    walk[1] = b;
                    walk[2] = c;
                }
            }
        }
        structures.put(name, cells.toArray(new IStructureElement[0]));
    }

    @Override public IStructureElement<T>[] getStructureFor(String name) { return structures.get(name); }

    public Map<Character, IStructureElement<T>> getElements() { return elements; }

    public Map<String, String[][]> getShapes() { return shapes; }

    public static class Builder<T> {
        private final Map<Character, IStructureElement<T>> elements = new HashMap<>();
        private final Map<String, String[][]> shapes = new LinkedHashMap<>();
        private final Map<String, int[]> channels = new LinkedHashMap<>();

        public Builder<T> addShape(String name, String[][] shape) {
            shapes.put(name, shape);
            return this;
        }

        public Builder<T> addElement(Character symbol, IStructureElement<T> element) {
            elements.putIfAbsent(symbol, element);
            return this;
        }

        /** Declares a channel the trigger may set, with its value range. */
        public Builder<T> addChannel(String channel, int min, int max) {
            channels.put(channel, new int[] {min, max});
            return this;
        }

        public StructureDefinition<T> build() { return new StructureDefinition<>(elements, shapes); }
    }
}
