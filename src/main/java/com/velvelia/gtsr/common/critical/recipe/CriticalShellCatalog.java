/*
 * Maps each physical casing identity to a family that carries two fixed numbers, seconds and
 * solder, and a fixed ingredient list. The static block indexes every identity of every family
 * into one lookup map. `family` resolves an alias through
 * `CriticalMaterialDefinitions.canonicalId` and checks it against that map. `shell` and the
 * callers of `ingredients` build on that check. Ingredient stacks are built fresh on each call,
 * and the IC2 carbon plate lookup can fail at that point.
 */
package com.velvelia.gtsr.common.critical.recipe;

import com.velvelia.gtsr.common.critical.CriticalMaterialDefinitions;
import com.velvelia.gtsr.common.critical.CriticalMaterials;

import gregtech.api.enums.ItemList;
import gregtech.api.enums.Materials;
import gregtech.api.enums.OrePrefixes;
import gregtech.api.util.GTModHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.item.ItemStack;

public final class CriticalShellCatalog {

    /**
     * Each constant holds its seconds and solder values followed by its identity names. For
     * example, S keeps 30 and 2304 and owns three identities.
     */
    public enum Family { S(30,2304,"alloy_frame","reinforced_panel","carbon_frame"),
        H(20,1152,"ceramic_armor","ceramic_dark","heat_grille","maintenance_grate"),
        E(40,4608,"copper_busbar","superconducting_contact","magnetic_coil","luminous_rail"),
        O(30,1152,"blue_field_glass","violet_phase_glass","stellar_lens"), F(60,2304,"fuel_socket","coolant_channel","gt_bus","gt_hatch"),
        M(60,2304,"loom_spool","loom_guide"), C(40,4608,"loom_controller"), G(60,4608,"gravity_modulator","thermal_confinement_coil","stellar_plasma_skin");
        public final int seconds,solder; public final List<String> identities;
        /**
         * Each name becomes "v2_"+name, e.g.
         * "alloy_frame" becomes "v2_alloy_frame", in a list that cannot be modified.
         */
        Family(int seconds,int solder,String... names){this.seconds=seconds;this.solder=solder;List<String> values=new ArrayList<String>();for(String n:names)values.add("v2_"+n);identities=Collections.unmodifiableList(values);}}
    /**
     * A LinkedHashMap keeps identities in enum declaration order, then in each family's name
     * order. If a name were listed in two families, the later `put` would win.
     */
    private static final Map<String,Family> FAMILIES=new LinkedHashMap<String,Family>();
    static{for(Family family:Family.values())for(String id:family.identities)FAMILIES.put(id,family);} private CriticalShellCatalog(){}
    /**
     * Callers get a read-only view of the same map, so they cannot add or remove casings.
     */
    public static Map<String,Family> identities(){return Collections.unmodifiableMap(FAMILIES);}
    /**
     * The alias is canonicalised before lookup, so any alias accepted by `canonicalId` resolves
     * the same way. An unknown identity throws `IllegalArgumentException` instead of returning
     * null, so callers never need a null check.
     */
    public static Family family(String alias){Family f=FAMILIES.get(CriticalMaterialDefinitions.canonicalId(alias));if(f==null)throw new IllegalArgumentException("Not an RC2 physical casing: "+alias);return f;}
    /**
     * `shell` calls `family` only for its check, so a material that is not a casing throws before
     * any block lookup. The stack uses damage 0. `carbon` turns a missing IC2 item into an
     * `IllegalStateException`.
     */
    public static ItemStack shell(String material,int count){family(material);return new ItemStack(CriticalMaterials.block(material,false),count,0);}    public static ItemStack carbon(int count){ItemStack s=GTModHandler.getIC2Item("carbonPlate",count);if(s==null)throw new IllegalStateException("Missing IC2 carbonPlate");return s;}
    private static ItemStack ore(OrePrefixes p,Materials m,int c){return CriticalRecipes.ore(p,m,c);}
    /**
     * Each call returns a new array with fixed counts. For example, S yields 32 TungstenSteel
     * plates, 16 Neutronium plates, 8 carbon plates and 4 long Neutronium rods. S and H call
     * `carbon`, so they throw if IC2 lacks the item.
     */
    public static ItemStack[] ingredients(Family family){switch(family){
            case S:return new ItemStack[]{ore(OrePrefixes.plate,Materials.TungstenSteel,32),ore(OrePrefixes.plate,Materials.Neutronium,16),carbon(8),ore(OrePrefixes.stickLong,Materials.Neutronium,4)};
            case H:return new ItemStack[]{ore(OrePrefixes.plate,Materials.TungstenCarbide,32),ore(OrePrefixes.dust,Materials.Graphite,16),ore(OrePrefixes.dust,Materials.SiliconDioxide,16),carbon(8)};
            case E:return new ItemStack[]{ore(OrePrefixes.plate,Materials.NaquadahAlloy,16),ore(OrePrefixes.wireGt01,Materials.SuperconductorUV,32),ore(OrePrefixes.wireFine,Materials.Neutronium,64),ore(OrePrefixes.plate,Materials.Polytetrafluoroethylene,16)};
            case O:return new ItemStack[]{ore(OrePrefixes.plate,Materials.Glass,32),ore(OrePrefixes.foil,Materials.Europium,16),ore(OrePrefixes.foil,Materials.Neutronium,16),ore(OrePrefixes.plate,Materials.NaquadahAlloy,8)};
            case F:return new ItemStack[]{ore(OrePrefixes.plate,Materials.NaquadahAlloy,16),ore(OrePrefixes.plate,Materials.Polytetrafluoroethylene,16),ore(OrePrefixes.pipeMedium,Materials.Neutronium,8),ItemList.Electric_Pump_UV.get(2L)};
            case M:return new ItemStack[]{ore(OrePrefixes.plate,Materials.Neutronium,16),ore(OrePrefixes.stickLong,Materials.Neutronium,16),ore(OrePrefixes.gearGtSmall,Materials.NaquadahAlloy,8),ItemList.Electric_Motor_UV.get(4L)};
            case C:return new ItemStack[]{ore(OrePrefixes.plate,Materials.Neutronium,16),ore(OrePrefixes.circuit,Materials.UV,8),ore(OrePrefixes.circuit,Materials.ZPM,16),ore(OrePrefixes.foil,Materials.Europium,16),ore(OrePrefixes.wireFine,Materials.Neutronium,16)};
            case G:return new ItemStack[]{ore(OrePrefixes.plate,Materials.CosmicNeutronium,16),ore(OrePrefixes.wireFine,Materials.Neutronium,32),ItemList.Field_Generator_UV.get(4L),ItemList.Emitter_UV.get(4L),ore(OrePrefixes.plate,Materials.NaquadahAlloy,16)};
        // This is reached only if a Family constant exists without a matching case.
        default:throw new IncompatibleClassChangeError();}}}
