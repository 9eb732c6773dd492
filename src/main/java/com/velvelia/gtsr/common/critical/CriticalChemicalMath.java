/*
 * Exact rational arithmetic for a multi-component reaction. evaluate validates its inputs, finds
 * the component furthest below its ratio share, turns that quality into an efficiency, and scales
 * the raw heat by it. Values stay as reduced BigInteger numerator and denominator pairs, so
 * nothing overflows or rounds until Evaluation floors them for generatedEU and
 * efficiencyHundredths.
 */
package com.velvelia.gtsr.common.critical;

import java.math.BigInteger;

public final class CriticalChemicalMath {

    public static final int RULE_VERSION = 1;

    private CriticalChemicalMath() {}

    public static final class Evaluation {
        public final boolean eligible;
        public final BigInteger qualityNumerator;
        public final BigInteger qualityDenominator;
        public final BigInteger efficiencyNumerator;
        public final BigInteger efficiencyDenominator;
        public final BigInteger generatedNumerator;
        public final BigInteger generatedDenominator;
        public final BigInteger generatedEU;

        private Evaluation(boolean eligible, BigInteger qualityNumerator, BigInteger qualityDenominator,
                BigInteger efficiencyNumerator, BigInteger efficiencyDenominator,
                BigInteger generatedNumerator, BigInteger generatedDenominator) {
            this.eligible = eligible;
            this.qualityNumerator = qualityNumerator;
            this.qualityDenominator = qualityDenominator;
            this.efficiencyNumerator = efficiencyNumerator;
            this.efficiencyDenominator = efficiencyDenominator;
            this.generatedNumerator = generatedNumerator;
            this.generatedDenominator = generatedDenominator;
            this.generatedEU = generatedNumerator.divide(generatedDenominator);
        }

        public int efficiencyHundredths() {
            // Quality never exceeds 1 and peakMultiplier never exceeds 100, so the floored result
            // is at most 10000 and intValueExact cannot throw for values from evaluate.
            return efficiencyNumerator.multiply(BigInteger.valueOf(100L))
                .divide(efficiencyDenominator).intValueExact();
        }
    }

    public static Evaluation evaluate(BigInteger[] componentLitres, int[] ratios, BigInteger totalLitres,
            BigInteger rawHeat, int peakMultiplier) {
        if (componentLitres.length != ratios.length || ratios.length < 2 || ratios.length > 9
            || totalLitres.signum() < 0 || rawHeat.signum() < 0
            || peakMultiplier < 1 || peakMultiplier > 100)
            throw new IllegalArgumentException("Invalid compound reaction");
        BigInteger ratioSum = BigInteger.ZERO;
        BigInteger inputSum = BigInteger.ZERO;
        for (int i = 0; i < ratios.length; i++) {
            if (ratios[i] <= 0 || componentLitres[i].signum() < 0)
                throw new IllegalArgumentException("Invalid compound component");
            ratioSum = ratioSum.add(BigInteger.valueOf(ratios[i]));
            inputSum = inputSum.add(componentLitres[i]);
        }
        // Components may sum to less than totalLitres, with the remainder being other input, but
        // never to more.
        if (inputSum.compareTo(totalLitres) > 0)
            throw new IllegalArgumentException("Components exceed the whole input");
        // Starting at 1 caps quality at 1 even when every component exceeds its share.
        BigInteger bestN = BigInteger.ONE;
        BigInteger bestD = BigInteger.ONE;
        boolean eligible = totalLitres.signum() > 0 && rawHeat.signum() > 0;
        for (int i = 0; i < ratios.length; i++) {
            // A missing component, zero total or zero heat makes the result ineligible, with
            // quality 0, efficiency 1 and nothing generated; the loop still runs to completion.
            if (componentLitres[i].signum() == 0) eligible = false;
            // Quality of component i is litres times ratioSum over totalLitres times ratio, and
            // cross-multiplying keeps the minimum exact; for example, ratios 1:1 with 30 and 70 of
            // 100 litres give 60/100 and 140/100, so quality is 3/5.
            BigInteger n = componentLitres[i].multiply(ratioSum);
            BigInteger d = totalLitres.multiply(BigInteger.valueOf(ratios[i]));
            if (n.multiply(bestD).compareTo(bestN.multiply(d)) < 0) { bestN = n; bestD = d; }
        }
        if (!eligible)
            return new Evaluation(false, BigInteger.ZERO, BigInteger.ONE,
                BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO, BigInteger.ONE);
        BigInteger gcd = bestN.gcd(bestD);
        bestN = bestN.divide(gcd); bestD = bestD.divide(gcd);
        // Efficiency is 1 + quality² × (peakMultiplier − 1); quality 3/5 with multiplier 10 gives
        // (25 + 9 × 9)/25 = 106/25.
        BigInteger effD = bestD.multiply(bestD);
        BigInteger effN = effD.add(bestN.multiply(bestN)
            .multiply(BigInteger.valueOf(peakMultiplier - 1)));
        gcd = effN.gcd(effD); effN = effN.divide(gcd); effD = effD.divide(gcd);
        // Generated heat is rawHeat × efficiency, reduced, and generatedEU floors it; rawHeat 50
        // with 106/25 gives 5300/25 = 212.
        BigInteger genN = rawHeat.multiply(effN);
        gcd = genN.gcd(effD);
        return new Evaluation(true, bestN, bestD, effN, effD,
            genN.divide(gcd), effD.divide(gcd));
    }

    public static BigInteger sum(BigInteger[] heat) {
        // Only the first three elements are added, and a shorter array throws
        // ArrayIndexOutOfBoundsException.
        return heat[0].add(heat[1]).add(heat[2]);
    }
}
