/*
 * Keeps an ordered list of debug adapters, each tied to a family name, that turn saved option
 * indices into changes on a machine. `find` picks the first adapter that supports a machine.
 * `readProfile` and `writeProfile` store one int per option on the wand stack's NBT, under
 * "gtsrDebugProfiles" and then the family name. The singularity adapter also keeps the wand's own
 * entry and delta selection in step with that profile.
 */
package com.velvelia.gtsr.common.debug;

import com.velvelia.gtsr.common.critical.CriticalMachineState;
import com.velvelia.gtsr.common.items.SingularityTuningWand;
import com.velvelia.gtsr.common.machine.MTECriticalMachine;
import com.velvelia.gtsr.common.machine.MTECriticalSingularityCompressor;
import com.velvelia.gtsr.common.machine.base.MTESingularityMachineBase;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.util.GTUtility;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.StatCollector;

public final class MachineDebugRegistry {
    /**
     * The key names the stored int. An index is valid only from 0 to `values.length - 1`.
     */
    public static final class Option{private final String key;private final String[]values;public Option(String key,String[]values){this.key=key;this.values=values;}public String key(){return key;}public String[]values(){return values;}}

    /**
     * `apply` expects one index per option, in the same order that `options` returns them.
     */
    public interface Adapter {String family();boolean supports(IMetaTileEntity machine);Option[]options(IMetaTileEntity machine);default boolean canUse(IMetaTileEntity machine,EntityPlayer player){return true;}void apply(IMetaTileEntity machine,EntityPlayer player,int[]values,boolean reverse);}
    /**
     * Registration order matters: Singularity is added before Construction, so a machine matching
     * both goes to Singularity. `find` and `findFamily` return null when nothing matches.
     */
    private static final List<Adapter>ADAPTERS=new ArrayList<>();
    static{register(new SingularityAdapter());register(new ConstructionAdapter());}
    private MachineDebugRegistry(){}
    public static void register(Adapter a){ADAPTERS.add(a);}public static Adapter find(IMetaTileEntity m){for(Adapter a:ADAPTERS)if(a.supports(m))return a;return null;}public static Adapter findFamily(String f){for(Adapter a:ADAPTERS)if(a.family().equals(f))return a;return null;}public static String[]families(){return ADAPTERS.stream().map(Adapter::family).toArray(String[]::new);}
    /**
     * When the wand stack has no tag, an empty compound is used, so every option reads as 0. For
     * Singularity with no saved profile, the entry and delta fall back to the wand's own
     * selection. Any out-of-range index is then reset to 0; for example, a stored entry 5 with 3
     * entries becomes 0.
     */
    public static int[]readProfile(ItemStack stack,Adapter a,IMetaTileEntity m){Option[]opts=a.options(m);int[]v=new int[opts.length];NBTTagCompound p=stack.func_77942_o()?stack.func_77978_p().func_74775_l("gtsrDebugProfiles").func_74775_l(a.family()):new NBTTagCompound();for(int i=0;i<v.length;i++)v[i]=p.func_74762_e(opts[i].key());if(a instanceof SingularityAdapter&&p.func_82582_d()){v[0]=SingularityTuningWand.getSelectedEntry(stack);v[1]=SingularityTuningWand.getSelectedDeltaIndex(stack);}for(int i=0;i<v.length;i++)if(v[i]<0||v[i]>=opts[i].values().length)v[i]=0;return v;}
    /**
     * Length and range are checked before the stack is touched, so a rejected profile leaves the
     * NBT unchanged. A profile that passes replaces the family's whole compound. For Singularity,
     * `v[0]` and `v[1]` are also copied into the wand's selection so `readProfile` and the wand
     * agree.
     */
    public static boolean writeProfile(ItemStack stack,Adapter a,IMetaTileEntity m,int[]v){Option[]opts=a.options(m);if(v.length!=opts.length)return false;for(int i=0;i<v.length;i++)if(v[i]<0||v[i]>=opts[i].values().length)return false;if(!stack.func_77942_o())stack.func_77982_d(new NBTTagCompound());NBTTagCompound root=stack.func_77978_p(),all=root.func_74775_l("gtsrDebugProfiles"),p=new NBTTagCompound();for(int i=0;i<v.length;i++)p.func_74768_a(opts[i].key(),v[i]);all.func_74782_a(a.family(),p);root.func_74782_a("gtsrDebugProfiles",all);if(a instanceof SingularityAdapter){SingularityTuningWand.setSelectedEntry(stack,v[0]);SingularityTuningWand.setSelectedDeltaIndex(stack,v[1]);}return true;}
    public static void feedback(EntityPlayer p,String key){GTUtility.sendChatToPlayer(p,StatCollector.func_74838_a(key));}

    private static final class SingularityAdapter implements Adapter{public String family(){return"singularity";}public boolean supports(IMetaTileEntity m){return m instanceof MTESingularityMachineBase;}public Option[]options(IMetaTileEntity m){String[]entries={"gtsr.wand.entry.overlimit","gtsr.wand.entry.instability","gtsr.wand.entry.tear"};String[]deltas=new String[SingularityTuningWand.DELTA_STEPS.length];for(int i=0;i<deltas.length;i++)deltas[i]=SingularityTuningWand.deltaLabel(i);return new Option[]{new Option("entry",entries),new Option("delta",deltas)};}
        /**
         * Index 2 (tear) is refused unless the machine is a critical singularity compressor. Shift
         * negates the step, and each value is clamped at 0; for example, instability 3 with a step
         * of 5 under shift gives max(0, -2) = 0. The tile update is issued before the chat
         * message, which shows the signed step and the new value.
         */
        public void apply(IMetaTileEntity m,EntityPlayer p,int[]v,boolean shift){MTESingularityMachineBase sm=(MTESingularityMachineBase)m;if(v[0]==2&&!(sm instanceof MTECriticalSingularityCompressor)){feedback(p,"gtsr.wand.no_tear");return;}double delta=SingularityTuningWand.DELTA_STEPS[v[1]]*(shift?-1:1);double value;switch(v[0]){case 1:value=sm.mInstability=Math.max(0,sm.mInstability+delta);break;case 2:value=sm.mTear=Math.max(0,sm.mTear+delta);break;default:value=sm.mOverlimit=Math.max(0,sm.mOverlimit+delta);break;}sm.getBaseMetaTileEntity().issueTileUpdate();GTUtility.sendChatToPlayer(p,String.format("%s %+.0f → %.2f%%",StatCollector.func_74838_a("gtsr.wand.entry."+SingularityTuningWand.entryNameKey(v[0])),delta,value));}}
    private static final class ConstructionAdapter implements Adapter{public String family(){return"construction";}public boolean supports(IMetaTileEntity m){return m instanceof MTECriticalMachine;}public boolean canUse(IMetaTileEntity m,EntityPlayer p){return((MTECriticalMachine)m).getCriticalState().canUse(p);}public Option[]options(IMetaTileEntity m){return new Option[]{new Option("requirements",new String[]{"gtsr.wand.debug.normal","gtsr.wand.debug.no_items","gtsr.wand.debug.no_fluids","gtsr.wand.debug.no_materials"}),new Option("speed",new String[]{"gtsr.wand.debug.normal","2x","10x","gtsr.wand.debug.instant"}),new Option("energy",new String[]{"gtsr.wand.debug.energy_required","gtsr.wand.debug.ignore_energy"})};}
        /**
         * The boolean chooses reset over apply. An energy index of 1 means ignore energy. A false
         * result from the state is reported as denied.
         */
        public void apply(IMetaTileEntity m,EntityPlayer p,int[]v,boolean reset){CriticalMachineState state=((MTECriticalMachine)m).getCriticalState();boolean ok=reset?state.resetConstructionDebug(p):state.applyConstructionDebug(p,v[0],v[1],v[2]==1);feedback(p,ok?(reset?"gtsr.wand.debug.reset":"gtsr.wand.debug.applied"):"gtsr.wand.debug.denied");}}
}
