// Stand-in for GregTech 5 (host, not served): the state a GT fluid is in.
package gregtech.api.enums;

public enum FluidState {
    GAS, LIQUID, MOLTEN, PLASMA, SLURRY
}
