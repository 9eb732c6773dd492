// Stand-in for GregTech 5 (host, not served): the slot counts a recipe map's screens show and the NEI handler id of its transfer rect.
package gregtech.api.recipe;

public final class BasicUIProperties {
    public final int maxItemInputs;
    public final int maxItemOutputs;
    public final int maxFluidInputs;
    public final int maxFluidOutputs;
    /** The NEI recipe handler a click on the map's progress arrow opens. */
    public final String neiTransferRectId;

    BasicUIProperties(int maxItemInputs, int maxItemOutputs, int maxFluidInputs, int maxFluidOutputs,
            String neiTransferRectId) {
        this.maxItemInputs = maxItemInputs;
        this.maxItemOutputs = maxItemOutputs;
        this.maxFluidInputs = maxFluidInputs;
        this.maxFluidOutputs = maxFluidOutputs;
        this.neiTransferRectId = neiTransferRectId;
    }

    public static BasicUIPropertiesBuilder builder() { return new BasicUIPropertiesBuilder(); }
}
