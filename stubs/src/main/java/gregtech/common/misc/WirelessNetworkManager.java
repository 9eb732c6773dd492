// Stand-in for GregTech 5 (host, not served): the wireless EU network, one balance per player.
package gregtech.common.misc;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

public final class WirelessNetworkManager {
    private static final Map<UUID, BigInteger> GLOBAL_ENERGY = new HashMap<>();

    private WirelessNetworkManager() {}

    public static void strongCheckOrAddUser(UUID user) { GLOBAL_ENERGY.putIfAbsent(user, BigInteger.ZERO); }

    /** Adds (or with a negative amount takes) EU; a balance would never go below zero. */
    public static boolean addEUToGlobalEnergyMap(UUID user, BigInteger eu) {
        // The UUID is used as is here; GregTech first resolves the player's team leader and keys
        // the balance by that.
        BigInteger next = getUserEU(user).add(eu);
        if (next.signum() < 0) return false;
        GLOBAL_ENERGY.put(user, next);
        return true;
    }

    public static BigInteger getUserEU(UUID user) { return GLOBAL_ENERGY.getOrDefault(user, BigInteger.ZERO); }

    /** The owner whose balance a machine pays into, added to the network; null for an unowned machine. */
    public static UUID processInitialSettings(IGregTechTileEntity tile) {
        UUID owner = tile == null ? null : tile.getOwnerUuid();
        if (owner != null) strongCheckOrAddUser(owner);
        return owner;
    }
}
