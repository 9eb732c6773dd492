/*
 * Checks ExtensionCatalog, where install runs a supplier that performs the registration and
 * returns the action that undoes it, and closing the returned handle runs that action and frees
 * the id. The catalog lists the descriptions of active installs in install order. The second test
 * covers rejected ids, installers that throw, reentrant installs and undo actions that fail.
 */
package com.velvelia.miaokatzecore.api.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Reversible extension registration. */
class ExtensionCatalogTest {
    @Test
    void installedExtensionsAreListedAndUndoneOnClose() {
        ExtensionCatalog<String> catalog = new ExtensionCatalog<>();
        List<String> registry = new ArrayList<>();
        // The supplier runs during install, and the lambda it returns is kept as the undo action
        // for close.
        ExtensionCatalog.Handle<String> first = catalog.install("mod:one", "One", () -> {
            registry.add("one");
            return () -> registry.remove("one");
        });
        catalog.install("mod:tools/two", "Two", () -> () -> { });
        assertEquals(List.of("One", "Two"), catalog.snapshot());
        first.close();
        // A second close is a no-op: the registry is empty, not an error.
        first.close();
        assertEquals(List.of(), registry);
        catalog.install("mod:one", "One again", () -> () -> { }); // the id is free after close
        // The reinstalled entry goes after "Two", because the order is install order and not id
        // order.
        assertEquals(List.of("Two", "One again"), catalog.snapshot());
    }

    @Test
    void failedInstallsAndRemovalsLeaveTheCatalogConsistent() {
        ExtensionCatalog<String> catalog = new ExtensionCatalog<>();
        // Ids with upper-case letters are refused.
        assertThrows(IllegalArgumentException.class, () -> catalog.install("Mod:x", "d", () -> () -> { }));
        // The installer's own exception reaches the caller unchanged.
        assertThrows(IllegalStateException.class, () -> catalog.install("mod:x", "d", () -> { throw new IllegalStateException(); }));
        catalog.install("mod:x", "d", () -> () -> { }); // the failed install left the id free
        assertThrows(IllegalArgumentException.class, () -> catalog.install("mod:x", "again", () -> () -> { }));
        // An install of the same id from inside its own installer is refused, so the id is already
        // taken while the installer runs.
        assertThrows(IllegalArgumentException.class, () -> catalog.install("mod:self", "d",
                () -> { catalog.install("mod:self", "inner", () -> () -> { }); return () -> { }; })); // reentrant

        // A one-element array lets the undo lambda count its calls: the first call throws and the
        // second succeeds.
        int[] attempts = {0};
        ExtensionCatalog.Handle<String> flaky = catalog.install("mod:flaky", "flaky", () -> () -> {
            if (++attempts[0] == 1) throw new IllegalStateException("busy");
        });
        assertThrows(IllegalStateException.class, flaky::close);
        assertTrue(flaky.active()); // a failed removal can be retried
        flaky.close();
        // Only "d" is left, so the failed installs above left nothing behind.
        assertEquals(List.of("d"), catalog.snapshot());
    }
}
