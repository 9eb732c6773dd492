package com.velvelia.gtsr.common.structure;

public final class GTSRStructureUtility
{
    private GTSRStructureUtility() {}

    /**
     * One required casing per ten shell positions, at least one and capped at eight;
     * no casings are required when there are no shell positions.
     */
    public static int minimumCasings(int shellPositions)
    {
        // For example, 5 positions need 1 casing, 35 need 3, and 200 are capped at 8.
        return shellPositions <= 0 ? 0 : Math.max(1, Math.min(8, shellPositions / 10));
    }

    /** Never requires more casings than the shell positions left over after the required ports. */
    public static int minimumCasings(int shellPositions, int requiredPorts)
    {
        // For example, 5 shell positions with 5 required ports need 0 casings. Negative port
        // counts are treated as zero.
        return Math.min(minimumCasings(shellPositions), Math.max(0, shellPositions - Math.max(0, requiredPorts)));
    }

    public static boolean hasMinimumCasings(int actualCasings, int shellPositions)
    {
        return actualCasings >= minimumCasings(shellPositions);
    }

    public static boolean hasMinimumCasings(int actualCasings, int shellPositions, int requiredPorts)
    {
        return actualCasings >= minimumCasings(shellPositions, requiredPorts);
    }

    /** Counts how many cells use any of the supplied shape symbols. */
    public static int countShape(String[][] shape, char... symbols)
    {
        int count = 0;
        for (String[] slice : shape) {
            for (String row : slice) {
                for (int i = 0; i < row.length(); i++) {
                    for (char symbol : symbols) {
                        // The break counts a cell once, even when a symbol appears twice in
                        // symbols.
                        if (row.charAt(i) == symbol) {
                            count++;
                            break;
                        }
                    }
                }
            }
        }
        return count;
    }
}
