// Stand-in for GregTech 5 (host, not served): a machine whose outputs may be voided; parallel helpers ask it for room.
package gregtech.api.interfaces.tileentity;

import java.util.List;

import gregtech.api.enums.VoidingMode;
import gregtech.api.interfaces.IOutputBus;
import gregtech.api.interfaces.IOutputHatch;
import gregtech.api.util.GTUtility;

public interface IVoidable {
    boolean supportsVoidProtection();

    VoidingMode getVoidingMode();

    void setVoidingMode(VoidingMode mode);

    List<IOutputBus> getOutputBusses();

    List<IOutputHatch> getOutputHatches();

    boolean canDumpItemToME(List<GTUtility.ItemId> items);

    boolean canDumpFluidToME(List<GTUtility.FluidId> fluids);
}
