// Stand-in for Applied Energistics 2 (host, not served): numbers one walk over storage, so a walk sees each inventory once.
package appeng.util;

public final class IterationCounter {
    private static int next;

    private IterationCounter() {}

    public static synchronized int fetchNewId() { return ++next; }
}
