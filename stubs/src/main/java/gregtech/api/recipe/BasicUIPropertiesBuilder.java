// Stand-in for GregTech 5 (host, not served): the slot counts a recipe map's screens show.
package gregtech.api.recipe;

public final class BasicUIPropertiesBuilder {
    private int maxItemInputs;
    private int maxItemOutputs;
    private int maxFluidInputs;
    private int maxFluidOutputs;
    private String neiTransferRectId;

    BasicUIPropertiesBuilder() {}

    public BasicUIPropertiesBuilder maxItemInputs(int count) { maxItemInputs = count; return this; }
    public BasicUIPropertiesBuilder maxItemOutputs(int count) { maxItemOutputs = count; return this; }
    public BasicUIPropertiesBuilder maxFluidInputs(int count) { maxFluidInputs = count; return this; }
    public BasicUIPropertiesBuilder maxFluidOutputs(int count) { maxFluidOutputs = count; return this; }

    public BasicUIPropertiesBuilder neiTransferRectId(String id) { neiTransferRectId = id; return this; }

    public BasicUIProperties build() {
        return new BasicUIProperties(maxItemInputs, maxItemOutputs, maxFluidInputs, maxFluidOutputs, neiTransferRectId);
    }
}
