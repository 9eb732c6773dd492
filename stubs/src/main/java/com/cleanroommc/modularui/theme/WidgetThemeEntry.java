// Stand-in for ModularUI2 (host GUI library, not served): a widget theme under its name.
package com.cleanroommc.modularui.theme;

public class WidgetThemeEntry<T extends WidgetTheme> {
    private final String name;
    private final T theme;

    public WidgetThemeEntry(String name, T theme) {
        this.name = name;
        this.theme = theme;
    }

    public String getName() { return name; }

    public T getTheme() { return theme; }
}
