/*
 * Describes a structure hatch slot for the ammonia plant that acts as an ordinary input hatch but
 * also takes GTNL's pipeless steam hatch. The name, description key and display name are taken
 * from the input hatch element. The class list and the count add the pipeless hatch to it. The
 * adder offers each tile to pipeless registration before the normal input hatch adder.
 */
package com.velvelia.gtsr.compat.gtnl;

import com.velvelia.gtsr.common.machine.MTEAmmoniaPlant;

import gregtech.api.enums.HatchElement;
import gregtech.api.interfaces.IHatchElement;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.util.IGTHatchAdder;

import java.util.ArrayList;
import java.util.List;

public final class IndependentAmmoniaInputElement
    implements IHatchElement<MTEAmmoniaPlant> {

    public static final IndependentAmmoniaInputElement INSTANCE =
        new IndependentAmmoniaInputElement();

    private IndependentAmmoniaInputElement() {}

    public String name() {
        return HatchElement.InputHatch.name();
    }

    @Override
    public boolean matchesHatch(IMetaTileEntity tile) {
        // Through PipelessSteamSupport.matches, a pipeless hatch of nonzero tier is refused before
        // the class list is checked.
        return PipelessSteamSupport.matches(tile, mteClasses());
    }

    @Override
    public List<Class<? extends IMetaTileEntity>> mteClasses() {
        // Copies the input hatch classes into a new list, so adding the pipeless class leaves the
        // input hatch element's own list unchanged.
        List<Class<? extends IMetaTileEntity>> classes =
            new ArrayList<Class<? extends IMetaTileEntity>>(
                HatchElement.InputHatch.mteClasses());
        classes.add(PipelessSteamSupport.hatchClass());
        return classes;
    }

    public IGTHatchAdder<? super MTEAmmoniaPlant> adder() {
        // The normal input hatch adder receives the tile only when pipeless registration declines
        // it.
        return (machine, tile, casing) ->
            PipelessSteamSupport.add(machine, tile, casing.shortValue())
                || HatchElement.InputHatch.adder().apply(machine, tile, casing);
    }

    @Override
    public long count(MTEAmmoniaPlant machine) {
        // Adds every pipeless source registered on the machine to the normal input hatch count.
        return HatchElement.InputHatch.count(machine)
            + PipelessSteamSupport.count(machine);
    }

    public String getDescriptionLangKey() {
        return HatchElement.InputHatch.getDescriptionLangKey();
    }

    public String getDisplayName() {
        return HatchElement.InputHatch.getDisplayName();
    }
}
