// Stand-in for Applied Energistics 2 (host, not served): the API entry: the cell and external storage registries.
package appeng.api;

import java.util.ArrayList;
import java.util.List;

import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.ICellHandler;
import appeng.api.storage.IExternalStorageHandler;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.ISaveProvider;
import appeng.api.storage.StorageChannel;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

public final class AEApi {
    private static final AEApi INSTANCE = new AEApi();
    private final Registries registries = new Registries();

    private AEApi() {}

    public static AEApi instance() { return INSTANCE; }

    public Registries registries() { return registries; }

    public static final class Registries {
        private final CellRegistry cell = new CellRegistry();
        private final ExternalStorageRegistry externalStorage = new ExternalStorageRegistry();

        public CellRegistry cell() { return cell; }

        public ExternalStorageRegistry externalStorage() { return externalStorage; }
    }

    /** Storage cell handlers; a cell's inventory comes from the first handler that takes it. */
    public static final class CellRegistry {
        private final List<ICellHandler> handlers = new ArrayList<>();

        public void addCellHandler(ICellHandler handler) { handlers.add(handler); }

        /**
         * This stub passes a null stack on to each handler's isCell, unlike AE2, which returns
         * false for null.
         */
        public boolean isCellHandled(ItemStack cell) {
            for (ICellHandler handler : handlers) if (handler.isCell(cell)) return true;
            return false;
        }

        public IMEInventoryHandler getCellInventory(ItemStack cell, ISaveProvider host, StorageChannel channel) {
            if (cell == null) return null;
            for (ICellHandler handler : handlers) {
                if (handler.isCell(cell)) return handler.getCellInventory(cell, host, channel);
            }
            return null;
        }
    }

    /** Handlers that let a storage bus see into a tile. */
    public static final class ExternalStorageRegistry {
        private final List<IExternalStorageHandler> handlers = new ArrayList<>();

        public void addExternalStorageInterface(IExternalStorageHandler handler) { handlers.add(handler); }

        /** The first handler that can handle the tile, or null. */
        public IExternalStorageHandler getHandler(TileEntity tile, ForgeDirection side, StorageChannel channel,
                BaseActionSource source) {
            // Only added handlers are asked here; AE2 also tries its own built-in handler last
            // before returning null.
            for (IExternalStorageHandler handler : handlers) {
                if (handler.canHandle(tile, side, channel, source)) return handler;
            }
            return null;
        }
    }
}
