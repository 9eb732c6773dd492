// Stand-in for ModularUI2 (host GUI library, not served): opens and closes a secondary panel.
package com.cleanroommc.modularui.api;

public interface IPanelHandler {
    void openPanel();

    void closePanel();

    boolean isPanelOpen();
}
