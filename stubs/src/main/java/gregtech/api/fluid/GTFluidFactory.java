// Stand-in for GregTech 5 (host, not served): GT's builder of new fluids, registered with Forge.
package gregtech.api.fluid;

import gregtech.api.enums.FluidState;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;

public final class GTFluidFactory {
    private GTFluidFactory() {}

    public static Builder builder(String name) { return new Builder(name); }

    public static final class Builder {
        private final String name;
        private int temperature = 295;
        private int color = 0xFFFFFF;

        Builder(String name) { this.name = name; }

        /**
         * The local name is dropped here; GregTech adds it as the fluid's language entry.
         */
        public Builder withDefaultLocalName(String localName) { return this; }

        /**
         * The state is dropped, so no fluid made here is marked gaseous, unlike GregTech, which
         * marks gas and plasma fluids gaseous.
         */
        public Builder withStateAndTemperature(FluidState state, int temperature) {
            this.temperature = temperature;
            return this;
        }

        public Builder withColorRGBA(short[] rgba) {
            color = rgba[0] << 16 | rgba[1] << 8 | rgba[2];
            return this;
        }

        /** The icons are the given fluid's, which the stand-in does not draw. */
        public Builder withIconsFrom(Fluid fluid) { return this; }

        /** Registers the fluid; a name already taken throws. */
        public Registered buildAndRegister() {
            Fluid fluid = new Fluid(name).setTemperature(temperature).setColor(color);
            if (!FluidRegistry.registerFluid(fluid)) throw new IllegalStateException("Fluid " + name + " is already registered");
            return new Registered(FluidRegistry.getFluid(fluid.getName()));
        }
    }

    public static final class Registered {
        private final Fluid fluid;

        Registered(Fluid fluid) { this.fluid = fluid; }

        public Fluid asFluid() { return fluid; }
    }
}
