// Stand-in for GregTech 5 (host, not served): how a recipe map shows its recipes in NEI.
package gregtech.api.recipe;

import java.util.ArrayList;
import java.util.List;

import com.gtnewhorizons.modularui.api.screen.ModularWindow;
import gregtech.nei.GTNEIDefaultHandler;
import net.minecraft.item.ItemStack;

/** Holds the map's UI and NEI properties; the NEI page itself is not drawn here. */
public class RecipeMapFrontend {
    /** Makes a map's frontend from its property builders. */
    public interface FrontendCreator {
        RecipeMapFrontend create(BasicUIPropertiesBuilder uiPropertiesBuilder, NEIRecipePropertiesBuilder neiPropertiesBuilder);
    }

    protected final BasicUIProperties uiProperties;
    protected final NEIRecipeProperties neiProperties;

    public RecipeMapFrontend(BasicUIPropertiesBuilder uiPropertiesBuilder, NEIRecipePropertiesBuilder neiPropertiesBuilder) {
        uiProperties = uiPropertiesBuilder.build();
        neiProperties = neiPropertiesBuilder.build();
    }

    public BasicUIProperties getUIProperties() { return uiProperties; }

    public NEIRecipeProperties getNEIProperties() { return neiProperties; }

    /** The window an NEI page of this map starts from. */
    public ModularWindow.Builder createNEITemplate(GTNEIDefaultHandler.NEITemplateContext context) {
        return ModularWindow.builder(context.width, context.height);
    }

    /** The tooltip lines of a stack on a recipe's page; the frontend adds none by default. */
    public List<String> handleNEIItemTooltip(ItemStack stack, List<String> tip, GTNEIDefaultHandler.CachedDefaultRecipe recipe) {
        return tip == null ? new ArrayList<>() : tip;
    }
}
