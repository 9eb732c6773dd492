// Stand-in for GregTech 5 (host, not served): the underground fluid veins of chunks, which pumps drain.
package gregtech.common;

import gregtech.api.objects.GTUOFluid;
import gregtech.api.util.GTChunkAssociatedData;
import net.minecraft.world.World;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/** A chunk without a vein holds nothing (the host would roll one from its config). */
public final class UndergroundOil {
    private static final Storage STORAGE = new Storage();

    private UndergroundOil() {}

    /**
     * The chunk's fluid: with a negative coefficient its whole amount, read only; else that share of
     * its amount, pumped, the vein dropping by its decrease per operation. Null when it holds none.
     */
    public static FluidStack undergroundOil(World world, int chunkX, int chunkZ, float readOrDrainCoefficient) {
        ChunkData data = STORAGE.get(world, chunkX, chunkZ);
        if (data.vein == null || data.amount <= 0 || FluidRegistry.getFluid(data.vein.Registry) == null) return null;
        if (readOrDrainCoefficient < 0) return new FluidStack(FluidRegistry.getFluid(data.vein.Registry), data.amount);
        int pumped = (int) (data.amount * readOrDrainCoefficient);
        data.amount = Math.max(0, data.amount - data.vein.DecreasePerOperationAmount);
        return new FluidStack(FluidRegistry.getFluid(data.vein.Registry), pumped);
    }

    private static final class Storage extends GTChunkAssociatedData<ChunkData> {
        @Override protected ChunkData createData(World world, int chunkX, int chunkZ) {
            return new ChunkData(0, null, null, false);
        }
    }

    static final class ChunkData implements GTChunkAssociatedData.IData {
        private int amount;
        private final GTUOFluid vein;

        private ChunkData(int amount, GTUOFluid vein, String veinKey, boolean dirty) {
            this.amount = amount;
            this.vein = vein;
        }

        int getAmount() { return amount; }
    }
}
