// Stand-in for GregTech 5 (host, not served): the slot counts a recipe map's screens show.
package gregtech.api.recipe;

public final class BasicUIProperties {
    public final int maxItemInputs;
    public final int maxItemOutputs;
    public final int maxFluidInputs;
    public final int maxFluidOutputs;

    BasicUIProperties(int maxItemInputs, int maxItemOutputs, int maxFluidInputs, int maxFluidOutputs) {
        this.maxItemInputs = maxItemInputs;
        this.maxItemOutputs = maxItemOutputs;
        this.maxFluidInputs = maxFluidInputs;
        this.maxFluidOutputs = maxFluidOutputs;
    }

    public static BasicUIPropertiesBuilder builder() { return new BasicUIPropertiesBuilder(); }
}
