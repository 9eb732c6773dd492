// Stand-in for GregTech 5 (host, not served): the recipe adder that starts recipe builders.
package gregtech.api.interfaces.internal;

import gregtech.api.util.GTRecipeBuilder;

public interface IGTRecipeAdder {
    default GTRecipeBuilder stdBuilder() { return GTRecipeBuilder.builder(); }
}
