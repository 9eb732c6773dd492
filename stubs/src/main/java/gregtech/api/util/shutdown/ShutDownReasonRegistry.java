// Stand-in for GregTech 5 (host, not served): the stop reasons GT knows.
package gregtech.api.util.shutdown;

public final class ShutDownReasonRegistry {
    public static final ShutDownReason NONE = reason("none", false);
    public static final ShutDownReason STRUCTURE_INCOMPLETE = reason("structure_incomplete", true);
    public static final ShutDownReason POWER_LOSS = reason("power_loss", true);
    public static final ShutDownReason NO_REPAIR = reason("no_repair", true);
    public static final ShutDownReason NO_MACHINE_PART = reason("no_machine_part", true);
    public static final ShutDownReason INSUFFICIENT_DYNAMO = reason("insufficient_dynamo", true);
    public static final ShutDownReason CRITICAL_NONE = reason("critical_none", true);

    private ShutDownReasonRegistry() {}

    /**
     * Reasons in this stub are plain constants only, whereas GregTech also registers each reason
     * under its ID so it can be looked up.
     */
    private static ShutDownReason reason(String id, boolean critical) {
        return new ShutDownReason() {
            @Override public String getID() { return id; }

            @Override public boolean wasCritical() { return critical; }

            @Override public String toString() { return id; }
        };
    }
}
