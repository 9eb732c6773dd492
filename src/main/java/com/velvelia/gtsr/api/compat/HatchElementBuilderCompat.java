/*
 * Static pass-through helpers that return a HatchElementBuilder's hatch adder and skip predicate
 * by calling the builder's own getters, keeping the builder's wildcard types.
 */
package com.velvelia.gtsr.api.compat;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.util.HatchElementBuilder;
import gregtech.api.util.IGTHatchAdder;

import java.util.function.BiPredicate;

public final class HatchElementBuilderCompat {

    private HatchElementBuilderCompat() {}

    public static <T> IGTHatchAdder<? super T> adder(HatchElementBuilder<T> builder) {
        return builder.getAdder();
    }

    public static <T> BiPredicate<? super T, ? super IGregTechTileEntity> shouldSkip(HatchElementBuilder<T> builder) {
        return builder.getShouldSkip();
    }
}
