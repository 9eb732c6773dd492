package com.velvelia.gtsr.main;

import com.velvelia.gtsr.common.machinevisual.MachineVisualSnapshot;

/**
 * The server side's proxy: machine visuals and critical damage highlights are drawn only by a
 * client, so a dedicated server ignores them.
 */
public class CommonProxy {

    public void receiveMachineVisual(MachineVisualSnapshot snapshot) {}
}
