/*
 * Moves stacks out of an ME inventory only as far as the network's stored AE power covers them. A
 * power check is simulated first, then an inventory check is simulated. Only after both does an
 * extraction actually change anything. extract is all-or-nothing for the requested amount, while
 * available reports the largest partial amount that stock and power together allow.
 */
package com.velvelia.gtsr.common.machine.hatch.critical;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IEnergySource;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.IMEInventory;
import appeng.api.storage.data.IAEStack;

/** AE extraction helpers that only move what the network has power for. */
final class CriticalMETransfer {

    private CriticalMETransfer() {}

    /**
     * Ceiling division giving the power units charged for an amount; e.g. 10 with 3 per unit gives
     * 3 + 1 = 4, and 9 gives exactly 3.
     */
    static long powerUnits(long amount, int amountPerUnit) {
        return amount / amountPerUnit + (amount % amountPerUnit == 0 ? 0 : 1);
    }

    static <S extends IAEStack<S>> long extract(IEnergySource energy, IMEInventory<S> inventory,
                                                S request, BaseActionSource source, boolean commit) {
        final long requested = request.getStackSize();
        if (requested <= 0L) return 0L;
        final int perUnit = request.getAmountPerUnit();
        final double power = energy.extractAEPower(
            powerUnits(requested, perUnit), Actionable.SIMULATE, PowerMultiplier.CONFIG);
        // Converts simulated power back into an amount, adding 0.9 before truncating; e.g. power
        // 2.15 at 4 per unit gives (long) 9.5 = 9. Any shortfall returns 0 instead of a partial
        // amount.
        if (Math.min(requested, (long) (power * perUnit + 0.9D)) < requested) return 0L;
        final S check = inventory.extractItems(request, Actionable.SIMULATE, source);
        if (check == null || check.getStackSize() < requested) return 0L;
        // A dry run reports the full request once power and stock both suffice, without touching
        // either.
        if (!commit) return requested;
        final S extracted = inventory.extractItems(request, Actionable.MODULATE, source);
        final long actual = extracted == null ? 0L : extracted.getStackSize();
        // Power is charged for what was actually extracted, which may be less than requested.
        if (actual > 0L) energy.extractAEPower(powerUnits(actual, perUnit), Actionable.MODULATE, PowerMultiplier.CONFIG);
        return actual;
    }

    static <S extends IAEStack<S>> long available(IEnergySource energy, IMEInventory<S> inventory,
                                                  S request, BaseActionSource source) {
        final long requested = request.getStackSize();
        if (requested <= 0L) return 0L;
        final S stored = inventory.extractItems(request, Actionable.SIMULATE, source);
        if (stored == null || stored.getStackSize() <= 0L) return 0L;
        final long target = Math.min(requested, stored.getStackSize());
        final int perUnit = request.getAmountPerUnit();
        final double power = energy.extractAEPower(
            powerUnits(target, perUnit), Actionable.SIMULATE, PowerMultiplier.CONFIG);
        // Result is the smallest of request, stock and power-covered amount; e.g. request 100,
        // stock 40, power for 25 gives 25.
        return Math.min(target, (long) (power * perUnit + 0.9D));
    }
}
