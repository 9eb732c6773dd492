// Stand-in for GregTech 5 (host, not served): the materials and what GT generates for them.
package gregtech.common.items;

import gregtech.api.enums.ItemList;
import gregtech.api.enums.OrePrefixes;
import gregtech.api.items.MetaGeneratedItemX32;
import net.minecraft.item.ItemStack;

/**
 * GT's first generated-materials item: dusts at prefix indices 0 to 2, impure and pure dusts at 3 and 4, crushed ores at
 * 5 to 7, ingots at 8, parts, pipes, wires and circuits at 9 to 19, gems at 20, cells at 30, plasma cells at 31; GT's components at metas from
 * 32000, set to their item list entries.
 */
public class MetaGeneratedItem01 extends MetaGeneratedItemX32 {
    private static final ItemList[] COMPONENTS = { ItemList.Electric_Motor_UV, ItemList.Electric_Motor_UHV,
        ItemList.Electric_Piston_UHV, ItemList.Electric_Pump_UV, ItemList.Electric_Pump_UHV,
        ItemList.Conveyor_Module_UHV, ItemList.Robot_Arm_UHV, ItemList.Emitter_UV, ItemList.Emitter_UHV,
        ItemList.Sensor_UHV, ItemList.Field_Generator_UV, ItemList.Field_Generator_UHV, ItemList.Gravistar,
        ItemList.Hull_MAX };

    public MetaGeneratedItem01() {
        super("gt.metaitem.01", prefixes());
    }

    /** Sets each component entry to its meta of this item. */
    public void setComponents() {
        // Metas here simply follow array order from 32000; in GregTech each component has its own
        // fixed meta.
        for (int i = 0; i < COMPONENTS.length; i++) COMPONENTS[i].set(new ItemStack(this, 1, 32000 + i));
    }

    private static OrePrefixes[] prefixes() {
        OrePrefixes[] prefixes = new OrePrefixes[32];
        prefixes[0] = OrePrefixes.dustTiny;
        prefixes[1] = OrePrefixes.dustSmall;
        prefixes[2] = OrePrefixes.dust;
        prefixes[3] = OrePrefixes.dustImpure;
        prefixes[4] = OrePrefixes.dustPure;
        prefixes[5] = OrePrefixes.crushed;
        prefixes[6] = OrePrefixes.crushedPurified;
        prefixes[7] = OrePrefixes.crushedCentrifuged;
        prefixes[8] = OrePrefixes.ingot;
        prefixes[9] = OrePrefixes.plate;
        prefixes[10] = OrePrefixes.foil;
        prefixes[11] = OrePrefixes.stickLong;
        prefixes[12] = OrePrefixes.gearGtSmall;
        prefixes[13] = OrePrefixes.rotor;
        prefixes[14] = OrePrefixes.wireFine;
        prefixes[15] = OrePrefixes.gearGt;
        prefixes[16] = OrePrefixes.circuit;
        prefixes[17] = OrePrefixes.pipeMedium;
        prefixes[18] = OrePrefixes.wireGt01;
        prefixes[19] = OrePrefixes.cableGt04;
        prefixes[20] = OrePrefixes.gem;
        prefixes[30] = OrePrefixes.cell;
        prefixes[31] = OrePrefixes.cellPlasma;
        return prefixes;
    }
}
