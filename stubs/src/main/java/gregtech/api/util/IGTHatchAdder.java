// Stand-in for GregTech 5 (host, not served): adds a hatch tile to a multiblock, giving it the casing texture.
package gregtech.api.util;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

@FunctionalInterface
public interface IGTHatchAdder<T> {
    /** True when the tile is a hatch of this kind and was added. */
    boolean apply(T t, IGregTechTileEntity tile, Short casingIndex);
}
