/*
 * Decides, while mixins are being chosen, which GTNL compatibility mixins to apply. The static
 * fields are computed once, in declaration order, when the class initialises: whether GTNL's main
 * class is on the classpath, then the startup configuration, then its two flags. When GTNL is
 * present, shouldApply always applies the native steam mixin. It gates the two enhancement mixins
 * on one flag and every other mixin on the pipeless flag. If an enabled feature meets a GTNL build
 * without the expected steam API, it stops startup instead of skipping the mixin.
 */
package com.velvelia.gtsr.compat.gtnl;

import java.io.IOException;
import java.io.InputStream;

import net.minecraftforge.common.config.Configuration;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public final class GTNLMixinSelection {

    /**
     * Looks for the class file as a resource, which checks that it exists without loading or
     * initialising the class.
     */
    private static final boolean PRESENT =
        resource("com/science/gtnl/ScienceNotLeisure.class");
    private static final Configuration CONFIGURATION =
        GTNLCompatibilityConfig.startupConfiguration();
    private static final boolean ENHANCEMENT =
        GTNLCompatibilityConfig.enhancement(CONFIGURATION);
    private static final boolean PIPELESS =
        GTNLCompatibilityConfig.pipeless(CONFIGURATION);

    private GTNLMixinSelection() {}

    public static boolean shouldApply(String mixin) {
        if (!PRESENT) return false;
        if (mixin.endsWith("GTNLNativeSteamMachineMixin")) return true;

        // Names ending in either enhancement suffix follow ENHANCEMENT, and any other name follows
        // PIPELESS.
        boolean enabled = mixin.endsWith("SteamMultiMachineBaseGTNLMixin")
            || mixin.endsWith("GTNLSteamTypeMixin")
            ? ENHANCEMENT : PIPELESS;
        if (!enabled) return false;
        // The API check runs only for enabled features, so a disabled feature can never cause this
        // exception.
        if (!supported()) {
            throw new IllegalStateException(
                "GTSR GTNL compatibility requires the GTNH 2.9.0 / GTNL 0.2.7-rc2.1 steam API");
        }
        return true;
    }

    private static boolean resource(String name) {
        return GTNLMixinSelection.class.getClassLoader().getResource(name) != null;
    }

    // Reads only the method signatures of the GTNL steam base to confirm the expected API is present.
    private static boolean supported() {
        String name = "com/science/gtnl/common/machine/multiMachineBase/SteamMultiMachineBase.class";
        try (InputStream bytes = GTNLMixinSelection.class.getClassLoader().getResourceAsStream(name)) {
            // A missing steam base class or a missing wireless steam hatch class both count as
            // unsupported.
            if (bytes == null) return false;
            if (!resource("com/science/gtnl/common/machine/hatch/WirelessSteamEnergyHatch.class")) {
                return false;
            }

            ClassNode node = new ClassNode();
            // Skipping code, debug info and frames leaves only the declarations, which is enough
            // to match names and descriptors.
            new ClassReader(bytes).accept(node,
                ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            boolean running = false;
            boolean deplete = false;
            // Both exact name and descriptor pairs must be found; an overload with a different
            // descriptor does not count.
            for (MethodNode method : node.methods) {
                running |= method.name.equals("onRunningTick")
                    && method.desc.equals("(Lnet/minecraft/item/ItemStack;)Z");
                deplete |= method.name.equals("depleteInputQuantity")
                    && method.desc.equals("(Lnet/minecraftforge/fluids/FluidStack;Z)I");
            }
            return running && deplete;
        } catch (IOException unreadable) {
            throw new IllegalStateException("Cannot inspect GTNL steam API", unreadable);
        }
    }
}
