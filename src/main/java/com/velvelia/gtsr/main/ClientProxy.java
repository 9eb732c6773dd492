package com.velvelia.gtsr.main;

import com.velvelia.gtsr.common.machinevisual.MachineVisualSnapshot;

/**
 * The client side's proxy: where the visual and highlight methods hand on to the client classes
 * that draw them (MachineVisualRenderer, MachineVisualClient, CriticalDamageHighlightClient).
 */
public class ClientProxy extends CommonProxy {

    @Override
    public void receiveMachineVisual(MachineVisualSnapshot snapshot) {}
}
