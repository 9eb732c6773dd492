/*
 * Computes one second of a singularity machine from its current heat, overlimit, instability and
 * tear and the amount taken of each kind. It returns the next state, and the events that second
 * triggers, in a Forecast. grade and saturationHalf feed the heat step, while pyrotheum, cryotheum
 * and overlimitCap feed the hazard steps. Nothing is stored between calls.
 */
package com.velvelia.gtsr.common.terminal.entanglement;

/**
 * One second of a singularity machine's work, shared by the machine and the terminal's forecast.
 * Heat (0 to 100 %) rises with the best steam grade taken, scaled by its saturation
 * amount / (amount + half) and by overlimit (and tear in the critical state); at 100 % a
 * singularity is made and heat starts again from 0. Without steam heat falls 1 %/s. Pyrotheum
 * raises overlimit, which relaxes 1 %/s and stirs instability; cryotheum calms instability, which
 * in the critical state widens the tear that molten space mends. Overlimit past its cap (500 %,
 * critical 1,000 %), instability or tear at 100 % blow the machine up.
 */
public final class EntanglementMath {

    public static final double BASE_HEAT = 0.5;
    public static final double[] GRADE_COEFFICIENT = {0.5, 1.0, 2.0};
    public static final double CHILL = 1.0;
    public static final double OVERLIMIT_RELAX = 1.0;

    private EntanglementMath() {}

    /** The best steam grade (0 to 2) with an amount above 0, or -1 for none. */
    public static int grade(long[] amounts) {
        // The scan runs from grade 2 down, so hatches holding grades 0 and 2 give grade 2, and
        // only that grade's amount adds heat.
        for (int i = 2; i >= 0; i--) if (amounts[i] > 0) return i;
        return -1;
    }

    /** Overlimit gained (%) from this much pyrotheum in a second. */
    public static double pyrotheum(long amount) {
        return amount / 100.0;
    }

    /** Instability calmed (%) by this much cryotheum in a second. */
    public static double cryotheum(long amount) {
        return amount / 100.0;
    }

    public static double overlimitCap(boolean critical) {
        return critical ? 1_000 : 500;
    }

    public static long saturationHalf(boolean critical) {
        return critical ? 5_000 : 200_000;
    }

    /**
     * The state after one second in which {@code requested} (per kind) is taken; a machine that is
     * not running takes nothing.
     */
    public static Forecast forecast(boolean critical, boolean running, boolean outputSpace, double heat,
                                    double overlimit, double instability, double tear, long[] requested) {
        Forecast next = new Forecast();
        // A stopped machine takes an array of zeros, so its grade is -1, its heat only falls, and
        // pyrotheum, cryotheum and molten space add nothing.
        long[] taken = running ? requested : new long[EntanglementInputs.KINDS];
        next.grade = grade(taken);
        next.multiplier = (1.0 + overlimit / 100.0) * (critical ? 1.0 + tear / 100.0 : 1.0);
        if (next.grade >= 0) {
            long amount = taken[next.grade];
            // For example, outside the critical state 200,000 of grade 2 gives a saturation of
            // 0.5, and with overlimit 0 a heatGain of 0.5 x 2.0 x 0.5 x 1 = 0.5 %. In the critical
            // state, 5,000 already gives 0.5.
            double saturation = amount / (double) (amount + saturationHalf(critical));
            next.heatGain = BASE_HEAT * GRADE_COEFFICIENT[next.grade] * saturation * next.multiplier;
        }
        if (next.heatGain > 0) {
            next.heat = heat + next.heatGain;
        } else {
            // For example, heat 5 falls to 4 and sets chill, heat 0.6 falls to 0 and sets
            // solidify, and heat 0 stays at 0 and sets neither.
            next.heat = Math.max(0, heat - CHILL);
            next.solidify = heat > 0 && next.heat == 0;
            next.chill = heat > 0 && !next.solidify;
        }
        if (next.heat >= 100) {
            next.output = outputSpace;
            // Without output space nothing is made, and heat is pinned at 100 instead of being
            // reset.
            next.heat = outputSpace ? 0 : 100;
        }
        // For example, 250 pyrotheum adds 2.5 % and the relax takes 1 %, a net gain of 1.5 %. With
        // no pyrotheum, overlimit falls 1 % a second down to 0.
        next.overlimit = Math.max(0, overlimit + pyrotheum(taken[3]) - OVERLIMIT_RELAX);
        // Instability grows by the previous overlimit / 100, and tear by the previous instability
        // / 100, not by the new values. For example, an overlimit of 300 adds 3 % instability this
        // second.
        next.instability = Math.max(0, instability + overlimit / 100.0 - cryotheum(taken[4]));
        // Each 1,000 of molten space mends 1 % of tear, and outside the critical state tear is
        // always 0.
        next.tear = critical ? Math.max(0, tear + instability / 100.0 - 1.0e-3 * taken[5]) : 0;
        next.overlimitExplosion = next.overlimit > overlimitCap(critical);
        next.collapse = next.instability >= 100;
        next.tearExplosion = critical && next.tear >= 100;
        return next;
    }

    public static final class Forecast {
        public double heat;
        public double overlimit;
        public double instability;
        public double tear;
        public double heatGain;
        public double multiplier;
        public int grade;
        public boolean output;
        public boolean overlimitExplosion;
        public boolean collapse;
        public boolean tearExplosion;
        public boolean chill;
        public boolean solidify;

        public boolean explodes() {
            return overlimitExplosion || collapse || tearExplosion;
        }
    }
}
