// Stand-in for GregTech 5 (host, not served): the packager, a basic machine with its own recipe logic.
package gregtech.common.tileentities.machines.basic;

import gregtech.api.metatileentity.implementations.MTEBasicMachine;

/**
 * Abstract here, with an empty description and no recipe logic, unlike GregTech's packager, which
 * is a concrete machine.
 */
public abstract class MTEBoxinator extends MTEBasicMachine {
    public MTEBoxinator(int id, String name, String regionalName, int tier) {
        super(id, name, regionalName, tier, 2, new String[0]);
    }
}
