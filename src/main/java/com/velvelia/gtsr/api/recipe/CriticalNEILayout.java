/*
 * Fixed pixel coordinates for the critical machines' NEI recipe pages, grouped into plain,
 * construction, window-offset and chemical layouts, which CriticalRecipeFrontend reads to place
 * its slots. The flow helper uses the recipe map's UI properties to find the horizontal gap
 * between the input slots and the output column, so that an arrow or diagram can be centred in it.
 */
package com.velvelia.gtsr.api.recipe;

import com.velvelia.gtsr.common.critical.CriticalMachineKind;

import gregtech.api.recipe.BasicUIProperties;

public final class CriticalNEILayout {

    public static final int WIDTH = 170;
    public static final int HEIGHT = 174;
    public static final int INPUT_X = 8;
    public static final int OUTPUT_X = 144;
    public static final int SLOT = 18;
    /**
     * Slots are 18 pixels wide and placed 20 apart, which leaves a 2-pixel gap between neighbours
     * in a row.
     */
    public static final int PITCH = 20;
    public static final int ITEM_Y = 44;
    public static final int FLUID_Y = 64;

    public static final int BUILD_X = 13;
    public static final int BUILD_Y = 59;
    public static final int BUILD_ROW_PITCH = 36;
    public static final int BUILD_TIME_RIGHT_X = 161;
    public static final int BUILD_ITEM_COLUMNS = 6;
    public static final int BUILD_FLUID_COLUMNS = 2;
    public static final int BUILD_FLUID_X = 121;
    public static final int BUILD_FLUID_Y = 59;
    public static final int BUILD_OUTPUT_Y = 2;

    public static final int WINDOW_X = 5;
    public static final int WINDOW_Y = 11;
    public static final int ARROW_X = 78;
    public static final int ARROW_WIDTH = 55;

    public static final int CHEMICAL_BAR_X = 99;
    public static final int CHEMICAL_BAR_Y = 43;
    public static final int CHEMICAL_BAR_WIDTH = 12;
    public static final int CHEMICAL_BAR_HEIGHT = 52;
    public static final int CHEMICAL_COLUMNS = 3;
    public static final int CHEMICAL_FLUID_Y = 40;
    public static final int CHEMICAL_CIRCUIT_X = 76;
    public static final int CHEMICAL_CIRCUIT_Y = 60;
    public static final int CHEMICAL_DIVIDER_Y = 102;
    public static final int CHEMICAL_TEXT_Y = 105;
    public static final int CHEMICAL_TEXT_WIDTH = 140;
    public static final int CURING_EXAMPLE_INDEX = 12;

    private CriticalNEILayout() {}

    /**
     * Gives the vertical middle of the item or fluid row: 44 + 9 = 53 for items and 64 + 9 = 73
     * for fluids.
     */
    public static int arrowCenter(boolean fluid) {
        return (fluid ? FLUID_Y : ITEM_Y) + SLOT / 2;
    }

    /**
     * Battery machines are capped at three inputs, and only their item side starts at the circuit
     * slot. Example: a plain item side with four inputs ends at 8 + 3·20 + 18 = 86, and zero
     * inputs still count as one slot, ending at 26.
     */
    public static Flow flow(CriticalRecipeMaps.DisplayInfo info, boolean fluid) {
        BasicUIProperties properties = info.recipeMap.getFrontend().getUIProperties();
        int inputCount = fluid ? properties.maxFluidInputs : properties.maxItemInputs;
        if (info.kind == CriticalMachineKind.BATTERY) inputCount = Math.min(3, inputCount);
        boolean circuit = !fluid && info.kind == CriticalMachineKind.BATTERY;
        int inputStart = circuit ? CHEMICAL_CIRCUIT_X : INPUT_X;
        int inputRight = inputStart + (Math.max(1, inputCount) - 1) * PITCH + SLOT;
        int centerY = circuit ? CHEMICAL_CIRCUIT_Y + SLOT / 2 : arrowCenter(fluid);
        return new Flow(inputRight, OUTPUT_X, centerY);
    }

    public static final class Flow {

        public final int inputRight;
        public final int outputLeft;
        public final int centerX;
        public final int centerY;
        public final int gapWidth;
        public final int diagramWidth;

        private Flow(int inputRight, int outputLeft, int centerY) {
            // Eight plain inputs would end at 8 + 7·20 + 18 = 166, past the output column at 144,
            // and would throw here.
            if (inputRight >= outputLeft) throw new IllegalArgumentException("Overlapping NEI port groups");
            this.inputRight = inputRight;
            this.outputLeft = outputLeft;
            this.centerX = (inputRight + outputLeft) / 2;
            this.centerY = centerY;
            this.gapWidth = outputLeft - inputRight;
            // The width is the gap minus 12 pixels, capped at 64. For the 86-to-144 case the gap
            // is 58 and the width is 46.
            this.diagramWidth = Math.min(64, gapWidth - 12);
        }
    }
}
