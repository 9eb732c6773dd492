/*
 * Pays a machine's steam cost from a GTNL hatch through a Drain supplied by the caller, choosing a
 * fuel by its kind. Each Fuel pairs a one-unit steam stack with an efficiency factor, and the
 * fluid charged is the energy divided by that factor. nativeFuels builds its list from GTNL's
 * steam enum through a holder class, so the enum is first touched on the first call. canBoost and
 * pay simulate a drain before paying, and cool turns the Receipt from pay into cooling products.
 */
package com.velvelia.gtsr.compat.gtnl;

import com.velvelia.gtsr.api.compat.ICoolingHatchHolder;
import com.velvelia.gtsr.api.compat.SteamCoolingSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.fluids.FluidStack;

public final class GTNLSteamPayment {

    private GTNLSteamPayment() {}

    /**
     * factor is the energy paid per unit of fluid; request divides the energy by it.
     */
    public static final class Fuel {
        private final FluidStack fluid;
        private final int factor;

        public Fuel(FluidStack fluid, int factor) {
            this.fluid = fluid;
            this.factor = factor;
        }

        public FluidStack fluid() { return fluid; }
        public int factor() { return factor; }
    }

    /**
     * Holds the stack that was requested and the amount drained, which equals the request's amount
     * whenever pay returns a Receipt.
     */
    public static final class Receipt {
        private final FluidStack fluid;
        private final int amount;

        public Receipt(FluidStack fluid, int amount) {
            this.fluid = fluid;
            this.amount = amount;
        }

        public FluidStack fluid() { return fluid; }
        public int amount() { return amount; }
    }

    @FunctionalInterface
    public interface Drain {
        int drain(FluidStack fluid, boolean simulate);
    }

    public static List<Fuel> nativeFuels() {
        return NativeFuels.VALUES;
    }

    private static final class NativeFuels {
        private static final List<Fuel> VALUES = load();

        private static List<Fuel> load() {
            try {
                Class<?> types =
                    Class.forName("com.science.gtnl.utils.enums.SteamTypes");
                List<Fuel> result = new ArrayList<Fuel>();
                for (Object value : types.getEnumConstants()) {
                    // Each enum constant must implement GTNLSteamType, or this cast throws
                    // ClassCastException.
                    GTNLSteamType type = (GTNLSteamType) value;
                    // The one-unit stack is a template: request copies it and sets the real
                    // amount.
                    result.add(new Fuel(type.gtsr$getFluid().getFluidStack(1),
                        type.gtsr$getEfficiencyFactor()));
                }
                return Collections.unmodifiableList(result);
            } catch (ClassNotFoundException missing) {
                throw new IllegalStateException("GTNL enhancement loaded without SteamTypes", missing);
            }
        }
    }

    // A boost needs the full fourfold amount to be payable in superheated steam.
    public static boolean canBoost(List<Fuel> fuels, long energy, Drain drain) {
        // Energies above Long.MAX_VALUE / 4 are refused so that multiplying by four cannot
        // overflow.
        if (energy < 0L || energy > Long.MAX_VALUE / 4L) return false;
        // Only the first superheated fuel in list order is tried, and its result is returned
        // whether or not it can be paid.
        for (Fuel fuel : fuels) {
            if (!superheated(fuel.fluid())) continue;
            FluidStack request = request(fuel, energy * 4L);
            return request != null && drain.drain(request.copy(), true) >= request.amount;
        }
        return false;
    }

    public static Receipt pay(List<Fuel> fuels, long energy, boolean boosted, Drain drain) {
        // Same overflow guard as canBoost, but applied only to boosted payments, since only they
        // multiply by four.
        if (energy < 0L || (boosted && energy > Long.MAX_VALUE / 4L)) return null;
        long requestedEnergy = boosted ? energy * 4L : energy;
        for (Fuel fuel : fuels) {
            // An unboosted payment tries every fuel in list order; a boosted payment skips all but
            // superheated steam.
            if (boosted && !superheated(fuel.fluid())) continue;
            FluidStack request = request(fuel, requestedEnergy);
            // Simulating first means a fuel that cannot be paid in full is passed over and never
            // partly drained.
            if (request == null || drain.drain(request.copy(), true) < request.amount) continue;

            int paid = drain.drain(request.copy(), false);
            if (paid != request.amount) {
                throw new IllegalStateException("GTNL tank changed between simulation and payment");
            }
            return new Receipt(request, paid);
        }
        return null;
    }

    private static FluidStack request(Fuel fuel, long energy) {
        // Integer division rounds down with a floor of one unit: energy 10 with factor 4 gives 2,
        // and energy 3 with factor 4 gives 1.
        long amount = Math.max(1L, energy / fuel.factor());
        // An amount beyond int range gives null, which both callers treat as not payable.
        if (amount > Integer.MAX_VALUE) return null;
        FluidStack request = fuel.fluid().copy();
        request.amount = (int) amount;
        return request;
    }

    private static boolean superheated(FluidStack fluid) {
        return "ic2superheatedsteam".equals(fluid.getFluid().getName());
    }

    /**
     * Superheated steam and the two ordinary steam names each produce cooling output, told apart
     * by the boolean; any other fluid produces nothing.
     */
    public static void cool(ICoolingHatchHolder holder, Receipt receipt) {
        String name = receipt.fluid().getFluid().getName();
        if (superheated(receipt.fluid())) {
            SteamCoolingSupport.pushCoolingProducts(holder, receipt.amount(), true);
        } else if ("steam".equals(name) || "ic2steam".equals(name)) {
            SteamCoolingSupport.pushCoolingProducts(holder, receipt.amount(), false);
        }
    }
}
