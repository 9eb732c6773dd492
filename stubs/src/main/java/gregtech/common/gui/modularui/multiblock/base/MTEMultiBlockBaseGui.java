// Stand-in for GregTech 5 (host, not served): the ModularUI2 screen of a multiblock controller.
package gregtech.common.gui.modularui.multiblock.base;

import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.value.sync.BooleanSyncValue;
import com.cleanroommc.modularui.value.sync.IntSyncValue;
import com.cleanroommc.modularui.value.sync.InteractionSyncHandler;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.value.sync.StringSyncValue;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.cleanroommc.modularui.widgets.ListWidget;
import com.cleanroommc.modularui.widgets.SlotGroupWidget;
import com.cleanroommc.modularui.widgets.layout.Flow;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.api.modularui2.GTGuiTextures;

import net.minecraft.util.StatCollector;

/**
 * A terminal of status lines, a column of buttons (power switch, structure check) and the player's
 * inventory, fed by sync values the controller's state is read into on the server.
 */
public class MTEMultiBlockBaseGui<T extends MTEMultiBlockBase> {
    /** Sync keys of the base values. */
    public static final String MACHINE_FORMED = "structureFormed";
    public static final String ALLOWED_TO_WORK = "allowedToWork";
    public static final String PROGRESS_TIME = "progressTime";
    public static final String MAX_PROGRESS_TIME = "maxProgressTime";
    public static final String RECIPE_INFO = "recipeInfo";
    public static final String POWER_SWITCH = "powerSwitch";
    public static final String STRUCTURE_UPDATE = "structureUpdate";

    protected final T multiblock;

    public MTEMultiBlockBaseGui(T multiblock) {
        this.multiblock = multiblock;
    }

    /** The controller's panel: the sync values first, then the base panel with the main column and the button column. */
    public ModularPanel build(PosGuiData guiData, PanelSyncManager syncManager, UISettings uiSettings) {
        registerSyncValues(syncManager);
        ModularPanel panel = getBasePanel(guiData, syncManager, uiSettings);
        return panel.child(createMainColumn(panel, syncManager))
                .child(createButtonColumn(panel, syncManager));
    }

    protected ModularPanel getBasePanel(PosGuiData guiData, PanelSyncManager syncManager, UISettings uiSettings) {
        return ModularPanel.defaultPanel(multiblock.mName, getBasePanelWidth(), getBasePanelHeight());
    }

    protected int getBasePanelWidth() { return 198; }

    protected int getBasePanelHeight() { return 181 + 76; }

    /** The terminal above the player's inventory. */
    protected Flow createMainColumn(ModularPanel panel, PanelSyncManager syncManager) {
        return Flow.column().pos(7, 7).width(getBasePanelWidth() - 14).coverChildrenHeight().childPadding(4)
                .child(createTerminalTextWidget(syncManager, panel).size(getBasePanelWidth() - 14 - 20, 160))
                .child(SlotGroupWidget.playerInventory(false));
    }

    /**
     * The values the screen shows, read on the server: structure formed, working allowed, recipe
     * progress and the progress line; and the two button handlers.
     */
    protected void registerSyncValues(PanelSyncManager syncManager) {
        syncManager.syncValue(MACHINE_FORMED, new BooleanSyncValue(() -> multiblock.mMachine));
        syncManager.syncValue(ALLOWED_TO_WORK, new BooleanSyncValue(() -> base() != null && base().isAllowedToWork()));
        syncManager.syncValue(PROGRESS_TIME, new IntSyncValue(() -> multiblock.mProgresstime));
        syncManager.syncValue(MAX_PROGRESS_TIME, new IntSyncValue(() -> multiblock.mMaxProgresstime));
        syncManager.syncValue(RECIPE_INFO, new StringSyncValue(multiblock::generateCurrentRecipeInfoString));
        syncManager.syncValue(POWER_SWITCH, new InteractionSyncHandler().setOnMousePressed(mouse -> {
            IGregTechTileEntity base = base();
            if (syncManager.isClient() || mouse.mouseButton != 0 || base == null) return;
            if (base.isAllowedToWork()) base.disableWorking();
            else base.enableWorking();
        }));
        syncManager.syncValue(STRUCTURE_UPDATE, new InteractionSyncHandler().setOnMousePressed(mouse -> {
            if (syncManager.isClient() || mouse.mouseButton != 0) return;
            multiblock.mUpdated = true;
            multiblock.checkStructure(true);
        }));
    }

    private IGregTechTileEntity base() {
        return multiblock.getBaseMetaTileEntity();
    }

    /** The status lines: structure, work, progress. */
    protected ListWidget<IWidget, ?> createTerminalTextWidget(PanelSyncManager syncManager, ModularPanel parent) {
        BooleanSyncValue formed = syncManager.findSyncHandler(MACHINE_FORMED, BooleanSyncValue.class);
        BooleanSyncValue allowed = syncManager.findSyncHandler(ALLOWED_TO_WORK, BooleanSyncValue.class);
        IntSyncValue maxProgress = syncManager.findSyncHandler(MAX_PROGRESS_TIME, IntSyncValue.class);
        StringSyncValue recipeInfo = syncManager.findSyncHandler(RECIPE_INFO, StringSyncValue.class);
        ListWidget<IWidget, ?> list = new ListWidget<>().name("terminal_text").childPadding(2);
        list.child(IKey.dynamic(() -> StatCollector.func_74838_a(formed.getBoolValue()
                ? "GT5U.multiblock.running" : "GT5U.multiblock.invalidstructure")).asWidget()
                .name("terminal_structure").alignment(Alignment.CenterLeft).color(0xFFFFFFFF).fullWidth());
        list.child(IKey.dynamic(() -> StatCollector.func_74838_a(!allowed.getBoolValue() ? "GT5U.multiblock.disabled"
                : maxProgress.getIntValue() > 0 ? "GT5U.multiblock.running" : "GT5U.multiblock.idle")).asWidget()
                .name("terminal_work").alignment(Alignment.CenterLeft).color(0xFFFFFFFF).fullWidth());
        list.child(IKey.dynamic(() -> maxProgress.getIntValue() > 0 ? recipeInfo.getValue() : "").asWidget()
                .name("terminal_progress").alignment(Alignment.CenterLeft).color(0xFFFFFFFF).fullWidth());
        return list;
    }

    /** The buttons right of the terminal, from the top. */
    protected Flow createButtonColumn(ModularPanel panel, PanelSyncManager syncManager) {
        // Only two buttons here; GregTech's column also holds others, such as voiding, input
        // separation, batch mode and recipe locking, where the machine supports them.
        return Flow.column().width(18).coverChildrenHeight().right(7).top(7).childPadding(2)
                .child(createPowerSwitchButton())
                .child(createStructureUpdateButton(syncManager));
    }

    /** Turns working on and off (left click, on the server). */
    protected IWidget createPowerSwitchButton() {
        // The overlay is always the on icon here; in GregTech the button's icon follows whether
        // work is allowed.
        return new ButtonWidget<>().name("power_switch").size(18).syncHandler(POWER_SWITCH)
                .background(GTGuiTextures.BUTTON_STANDARD)
                .overlay(GTGuiTextures.OVERLAY_BUTTON_POWER_SWITCH_ON)
                .tooltipBuilder(tooltip -> tooltip.addLine(IKey.lang("GT5U.gui.button.power_switch")));
    }

    /** Checks the structure again (left click, on the server). */
    protected IWidget createStructureUpdateButton(PanelSyncManager syncManager) {
        return new ButtonWidget<>().name("structure_update").size(18).syncHandler(STRUCTURE_UPDATE)
                .background(GTGuiTextures.BUTTON_STANDARD)
                .overlay(GTGuiTextures.OVERLAY_BUTTON_STRUCTURE_UPDATE)
                .tooltipBuilder(tooltip -> tooltip.addLine(IKey.lang("GT5U.gui.button.structure_update")));
    }
}
