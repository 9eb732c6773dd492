// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.client.settings;

import java.util.ArrayList;
import java.util.List;

public class KeyBinding {
    private static final List<KeyBinding> field_74516_a = new ArrayList<>();
    private boolean field_74513_e;

    /**
     * All three arguments are dropped here; the host's KeyBinding keeps them.
     */
    public KeyBinding(String description, int keyCode, String category) {
        field_74516_a.add(this);
    }

    /** Releases every key binding. */
    public static void func_74506_a() {
        for (KeyBinding binding : field_74516_a) binding.field_74513_e = false;
    }
}
