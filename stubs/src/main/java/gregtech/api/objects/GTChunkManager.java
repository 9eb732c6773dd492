// Stand-in for GregTech 5 (host, not served): GT's own chunk tickets, one per chunk-loading machine.
package gregtech.api.objects;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.ForgeChunkManager;

public final class GTChunkManager {
    private static final Map<TileEntity, ForgeChunkManager.Ticket> TICKETS = new HashMap<>();

    private GTChunkManager() {}

    /** Hands back the ticket GT holds for the machine, if any. */
    public static void releaseTicket(TileEntity owner) {
        // Nothing here ever fills the map, so this never releases a ticket, unlike GregTech.
        ForgeChunkManager.Ticket ticket = TICKETS.remove(owner);
        if (ticket != null) ForgeChunkManager.releaseTicket(ticket);
    }
}
