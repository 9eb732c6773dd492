/*
 * Recipe-map frontend for the critical machines' NEI pages, which picks one of three backgrounds
 * and slot layouts from two flags, construction and chemical, with construction checked first.
 * Slot positions come from CriticalNEILayout coordinates shifted by the window offset and are
 * built by the row, grid and constructionGrid helpers. The description is drawn by
 * CriticalNEIShowcase, and tooltips gain circuit, curing, output, plasma or solar lines depending
 * on the flags and the recipe's display info.
 */
package com.velvelia.gtsr.api.recipe;

import com.gtnewhorizons.modularui.api.drawable.IDrawable;
import com.gtnewhorizons.modularui.api.math.Pos2d;
import com.gtnewhorizons.modularui.api.screen.ModularWindow;
import com.velvelia.gtsr.client.nei.CriticalNEIShowcase;
import com.velvelia.gtsr.common.api.enums.GTSRItemList;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import gregtech.api.recipe.BasicUIPropertiesBuilder;
import gregtech.api.recipe.NEIRecipePropertiesBuilder;
import gregtech.api.recipe.RecipeMapFrontend;
import gregtech.nei.GTNEIDefaultHandler;
import gregtech.nei.RecipeDisplayInfo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;

public final class CriticalRecipeFrontend extends RecipeMapFrontend {

    /**
     * When true, this flag wins over chemical in every check below.
     */
    private final boolean construction;
    private final boolean chemical;

    public CriticalRecipeFrontend(BasicUIPropertiesBuilder uiPropertiesBuilder,
                                  NEIRecipePropertiesBuilder neiPropertiesBuilder) {
        this(uiPropertiesBuilder, neiPropertiesBuilder, false);
    }

    public CriticalRecipeFrontend(BasicUIPropertiesBuilder uiPropertiesBuilder,
                                  NEIRecipePropertiesBuilder neiPropertiesBuilder,
                                  boolean construction) {
        this(uiPropertiesBuilder, neiPropertiesBuilder, construction, false);
    }

    public CriticalRecipeFrontend(BasicUIPropertiesBuilder uiPropertiesBuilder,
                                  NEIRecipePropertiesBuilder neiPropertiesBuilder,
                                  boolean construction,
                                  boolean chemical) {
        super(uiPropertiesBuilder, neiPropertiesBuilder);
        this.construction = construction;
        this.chemical = chemical;
    }

    @Override
    @SideOnly(Side.CLIENT)
    public ModularWindow.Builder createNEITemplate(GTNEIDefaultHandler.NEITemplateContext ctx) {
        // The parent template is built first, and then only its background is replaced with the
        // showcase drawing that matches the flags.
        ModularWindow.Builder builder = super.createNEITemplate(ctx);
        return construction
            ? builder.setBackground(new IDrawable[] { CriticalNEIShowcase::constructionBackground })
            : chemical ? builder.setBackground(new IDrawable[] { CriticalNEIShowcase::chemicalBackground })
                       : builder.setBackground(new IDrawable[] { CriticalNEIShowcase::background });
    }

    /**
     * Empty body, so nothing is added to the window for the logo.
     */
    public void addGregTechLogo(ModularWindow.Builder builder, Pos2d windowOffset) {}

    public List<Pos2d> getItemInputPositions(int amount) {
        // Construction items sit in six columns 18 apart, with rows 36 apart. The seventh item
        // (index 6) lands at x 13 + 0 + 5 = 18, y 59 + 36 + 11 = 106. Chemical items form a single
        // row that starts at the circuit slot.
        if (construction) return constructionGrid(amount, CriticalNEILayout.BUILD_ITEM_COLUMNS, CriticalNEILayout.BUILD_X);
        if (chemical) return row(amount, CriticalNEILayout.CHEMICAL_CIRCUIT_X, CriticalNEILayout.CHEMICAL_CIRCUIT_Y);
        return row(amount, CriticalNEILayout.INPUT_X, CriticalNEILayout.ITEM_Y);
    }

    public List<Pos2d> getItemOutputPositions(int amount) {
        // Outputs always form a single row from x 144, and construction pages move that row up to
        // y 2.
        return row(amount, CriticalNEILayout.OUTPUT_X, construction ? CriticalNEILayout.BUILD_OUTPUT_Y : CriticalNEILayout.ITEM_Y);
    }

    public List<Pos2d> getFluidInputPositions(int amount) {
        if (construction) return constructionGrid(amount, CriticalNEILayout.BUILD_FLUID_COLUMNS, CriticalNEILayout.BUILD_FLUID_X);
        // Chemical fluids wrap after three columns starting at y 40. The fourth fluid (index 3)
        // sits at x 8 + 5 = 13, y 40 + 20 + 11 = 71.
        if (chemical) return grid(amount, CriticalNEILayout.CHEMICAL_COLUMNS, CriticalNEILayout.INPUT_X, CriticalNEILayout.CHEMICAL_FLUID_Y);
        return row(amount, CriticalNEILayout.INPUT_X, CriticalNEILayout.FLUID_Y);
    }

    public List<Pos2d> getFluidOutputPositions(int amount) {
        return row(amount, CriticalNEILayout.OUTPUT_X, CriticalNEILayout.FLUID_Y);
    }

    /**
     * Columns are spaced by the bare slot width, so neighbouring construction slots touch, while
     * rows use the larger build row pitch.
     */
    private static List<Pos2d> constructionGrid(int amount, int columns, int x) {
        List<Pos2d> positions = new ArrayList<>(amount);
        for (int i = 0; i < amount; i++) {
            positions.add(new Pos2d(
                x + i % columns * CriticalNEILayout.SLOT + CriticalNEILayout.WINDOW_X,
                CriticalNEILayout.BUILD_Y
                    + i / columns * CriticalNEILayout.BUILD_ROW_PITCH
                    + CriticalNEILayout.WINDOW_Y));
        }
        return positions;
    }

    private static List<Pos2d> row(int amount, int x, int y) {
        // Using the amount as the column count keeps every slot in row 0. Zero is mapped to 1 so
        // that the column count passed on is never zero.
        return grid(amount, amount == 0 ? 1 : amount, x, y);
    }

    /**
     * Index i goes to column i % columns and row i / columns, both spaced by PITCH, and then the
     * window offset is added.
     */
    private static List<Pos2d> grid(int amount, int columns, int x, int y) {
        List<Pos2d> positions = new ArrayList<>(amount);
        for (int i = 0; i < amount; i++) {
            positions.add(new Pos2d(
                x + i % columns * CriticalNEILayout.PITCH + CriticalNEILayout.WINDOW_X,
                y + i / columns * CriticalNEILayout.PITCH + CriticalNEILayout.WINDOW_Y));
        }
        return positions;
    }

    @SideOnly(Side.CLIENT)
    public void drawDescription(RecipeDisplayInfo recipeInfo) {
        CriticalNEIShowcase.draw(recipeInfo.recipe);
    }

    protected List<String> handleNEIItemInputTooltip(List<String> tip, GTNEIDefaultHandler.FixedPositionedStack fixedPositionedStack) {
        // The two checks are independent. A chemical page adds three circuit lines for each
        // unconsumed input, while a construction page adds five curing lines only for an
        // unconsumed entangled singularity stack.
        if (chemical && fixedPositionedStack.isNotConsumed()) {
            for (String key : new String[] { "bus", "not_consumed", "number" }) tip.add(CriticalRecipeMaps.text("showcase.circuit." + key));
        }
        if (construction && fixedPositionedStack.isNotConsumed()
            && GTSRItemList.CriticalSteamEntangledSingularity.isStackEqual(fixedPositionedStack.item)) {
            for (String key : new String[] { "title", "optional", "interval", "reduction", "scope" }) {
                tip.add(CriticalRecipeMaps.text("showcase.curing." + key));
            }
        }
        return tip;
    }

    protected List<String> handleNEIItemOutputTooltip(List<String> tip, GTNEIDefaultHandler.FixedPositionedStack fixedPositionedStack) {
        // Every output on a construction page gets the world-product line.
        if (construction) tip.add(CriticalRecipeMaps.text("showcase.world_product"));
        return tip;
    }

    @Override
    public List<String> handleNEIItemTooltip(ItemStack stack, List<String> tip, GTNEIDefaultHandler.CachedDefaultRecipe recipe) {
        // Parent lines come first. When the display info is null, the parent's list is returned
        // unchanged; otherwise plasma and solar lines are appended where those fields are set.
        tip = super.handleNEIItemTooltip(stack, tip, recipe);
        CriticalRecipeMaps.DisplayInfo info = CriticalRecipeMaps.displayInfo(recipe.mRecipe);
        if (info != null && info.plasma != null) tip.addAll(CriticalNEIShowcase.plasmaTooltip(info.plasma));
        if (info != null && info.solar != null) tip.addAll(CriticalNEIShowcase.solarTooltip(info.solar));
        return tip;
    }
}
