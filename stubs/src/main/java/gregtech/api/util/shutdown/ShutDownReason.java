// Stand-in for GregTech 5 (host, not served): why a multiblock stopped.
package gregtech.api.util.shutdown;

public interface ShutDownReason {
    String getID();

    /** Whether the machine may start again by itself once the cause is gone. */
    boolean wasCritical();
}
