// Stand-in for GregTech 5 (host, not served): the lines of a multiblock's item tooltip.
package gregtech.api.util;

import java.util.ArrayList;
import java.util.List;

/** Collects the info lines and, after the structure block, the structure lines. */
public class MultiblockTooltipBuilder {
    private final List<String> info = new ArrayList<>();
    private final List<String> structure = new ArrayList<>();
    private boolean finished;

    public MultiblockTooltipBuilder addMachineType(String type) {
        info.add("Machine Type: " + type);
        return this;
    }

    public MultiblockTooltipBuilder addInfo(String line) {
        info.add(line);
        return this;
    }

    public MultiblockTooltipBuilder addSeparator() {
        info.add("-----------------------------------------");
        return this;
    }

    public MultiblockTooltipBuilder beginStructureBlock(int width, int height, int length, boolean hollow) {
        structure.add("Dimensions: " + width + "x" + height + "x" + length + " (WxHxL)" + (hollow ? " Hollow" : ""));
        return this;
    }

    public MultiblockTooltipBuilder addController(String location) {
        structure.add("Controller: " + location);
        return this;
    }

    public MultiblockTooltipBuilder addStructureInfo(String line) {
        structure.add(line);
        return this;
    }

    /**
     * The dots are ignored here, so each hatch or bus gives only its "name: location" line. GT
     * uses them to name the numbered hint blocks in the structure lines.
     */
    public MultiblockTooltipBuilder addInputBus(String location, int... dots) { return part("Input Bus", location); }

    public MultiblockTooltipBuilder addOutputBus(String location, int... dots) { return part("Output Bus", location); }

    public MultiblockTooltipBuilder addInputHatch(String location, int... dots) { return part("Input Hatch", location); }

    public MultiblockTooltipBuilder addOutputHatch(String location, int... dots) { return part("Output Hatch", location); }

    public MultiblockTooltipBuilder addEnergyHatch(String location, int... dots) { return part("Energy Hatch", location); }

    private MultiblockTooltipBuilder part(String name, String location) {
        structure.add(name + ": " + location);
        return this;
    }

    /**
     * The authors are ignored here; GT's finisher also adds them to the tooltip.
     */
    public MultiblockTooltipBuilder toolTipFinisher(String... authors) {
        finished = true;
        return this;
    }

    /** The lines are built by {@link #toolTipFinisher}; an unfinished builder has none. */
    public String[] getInformation() { return finished ? info.toArray(new String[0]) : new String[0]; }

    public String[] getStructureInformation() { return finished ? structure.toArray(new String[0]) : new String[0]; }

    public boolean isFinished() { return finished; }
}
