/*
 * Draws the client-side NEI page for critical recipes: the background panel, an animated diagram
 * for each operation, and wrapped text rows under it, and builds the plasma and solar tooltip and
 * row strings plus power and number text. draw looks up the recipe's DisplayInfo, branches on the
 * construction flag or the operation string, draws a diagram through Plot, which maps
 * diagram-local coordinates onto the CriticalNEILayout flow, then writes rows. Animation comes
 * from phase, which reads the NEI draw-tick counter. All pixels end up in rect, and line builds
 * straight and diagonal strokes out of rects.
 */
package com.velvelia.gtsr.client.nei;

import com.gtnewhorizon.gtnhlib.util.numberformatting.NumberFormatUtil;
import com.gtnewhorizon.gtnhlib.util.numberformatting.options.FormatOptions;
import com.velvelia.gtsr.api.recipe.CriticalNEILayout;
import com.velvelia.gtsr.api.recipe.CriticalRecipeMaps;
import com.velvelia.gtsr.api.recipe.CriticalRecipeMaps.DisplayInfo;
import com.velvelia.gtsr.api.recipe.CriticalRecipeMaps.SolarDisplay;
import com.velvelia.gtsr.api.recipe.CriticalRecipeMaps.SteamMode;
import com.velvelia.gtsr.common.critical.CriticalPlasmaCatalog;
import com.velvelia.gtsr.common.critical.CriticalSolarPolicy;
import com.velvelia.gtsr.config.Config;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import gregtech.api.enums.GTValues;
import gregtech.api.util.GTRecipe;
import gregtech.api.util.GTUtility;
import gregtech.api.util.tooltip.TooltipHelper;
import gregtech.nei.GTNEIDefaultHandler;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.util.EnumChatFormatting;

import org.lwjgl.opengl.GL11;

/**
 * Client-only holder of static drawing helpers; the private constructor blocks instances.
 */
@SideOnly(Side.CLIENT)
public final class CriticalNEIShowcase {

    /**
     * Colours are ARGB with full alpha, as the fill call in rect takes them.
     */
    private static final int INK = 0xFFE1E8EB;
    private static final int MUTED = 0xFFADBDC6;
    private static final int GOLD = 0xFFEAC879;
    private static final int EDGE = 0xFF53646F;
    private static final int DARK = 0xFF17212A;
    private static final int WATER = 0xFF75CAD8;
    private static final int HEAT = 0xFFF1AB70;
    private static final int PLASMA = 0xFFD2A4EB;
    private static final int BOILER_WATER = 0xFF63A8EF;
    private static final int BOILER_SALT = 0xFFEB6F65;
    private static final int BOILER_PLASMA = 0xFFFFC94D;
    /**
     * Indexed by element 0..2 in the sun stream animation; the entries equal HEAT, WATER and
     * PLASMA.
     */
    private static final int[] SPECTRA = { 0xFFF1AB70, 0xFF75CAD8, 0xFFD2A4EB };

    private CriticalNEIShowcase() {}

    public static void registerReloadListener() {}

    /**
     * The size and partial-tick arguments are ignored; this draws the standard panel with both
     * dividers.
     */
    public static void background(float x, float y, float width, float height, float partialTicks) {
        background(x, y, false);
    }

    /**
     * Same panel without the lower divider at y 91, leaving room for the taller construction rows.
     */
    public static void constructionBackground(float x, float y, float width, float height,
        float partialTicks) {
        background(x, y, true);
    }

    /**
     * Adds a divider at y 102, just above where chemicalRows starts at 105.
     */
    public static void chemicalBackground(float x, float y, float width, float height, float partialTicks) {
        background(x, y, true);
        GL11.glPushMatrix();
        try {
            GL11.glTranslatef(x, y, 0F);
            rect(5, 102, 165, 103, EDGE);
        } finally {
            GL11.glPopMatrix();
        }
    }

    /**
     * Outer 170x174 dark panel with a 1 px inset fill; the divider at 17 sits under the title at y
     * 6, and the one at 91 sits above the rows that start at 97. The try/finally pops the matrix
     * even when a draw throws, so the GL matrix stack stays balanced.
     */
    private static void background(float x, float y, boolean construction) {
        GL11.glPushMatrix();
        try {
            GL11.glTranslatef(x, y, 0F);
            rect(0, 0, 170, 174, DARK);
            rect(1, 1, 169, 173, 0xFF26313A);
            rect(5, 17, 165, 18, EDGE);
            if (!construction) rect(5, 91, 165, 92, EDGE);
        } finally {
            GL11.glPopMatrix();
        }
    }

    /**
     * A recipe with no DisplayInfo draws nothing; construction displays take their own layout and
     * return early.
     */
    public static void draw(GTRecipe recipe) {
        DisplayInfo display = CriticalRecipeMaps.displayInfo(recipe);
        if (display == null) return;
        if (display.construction()) {
            construction(display);
            return;
        }
        String operation = display.operation;
        label(text(operation + ".title"), 8, 6, GOLD);
        // Intro priority is plasma first, then the per-operation intro when there is no solar
        // data, else the solar intro.
        label(display.plasma != null ? text("plasma.intro")
            : display.solar == null ? text("intro." + operation) : text("solar.intro"), 8, 21, MUTED);
        // The chemical compound page has no output label, and its input label moves up from y 32
        // to 30.
        boolean chemicalCompound = operation.equals("chemical_compound");
        if (!chemicalCompound) label(text("output"), 144, 32, MUTED);
        label(text(chemicalCompound ? "chemical.inputs" : "input"), 8, chemicalCompound ? 30 : 32, MUTED);
        if (chemicalCompound) {
            chemical(display, new Plot(CriticalNEILayout.flow(display, true)));
            chemicalRows(
                CriticalRecipeMaps.formatted("simple.chemical.efficiency", display.compound.peakMultiplier),
                CriticalRecipeMaps.formatted("simple.chemical.input_heat", number(new BigDecimal(display.inputHeat))),
                CriticalRecipeMaps.formatted("simple.chemical.output_heat", number(new BigDecimal(display.baseEu))));
        } else if (operation.startsWith("stellar_") || operation.equals("sun")) {
            // Covers every operation starting with stellar_ plus sun; the two named stellar phases
            // use fixed figures, and every other one falls to the fusion rows.
            stellar(operation, new Plot(CriticalNEILayout.flow(display, true)));
            if (operation.equals("stellar_ignition")) {
                rows(text("stellar.phase_time"), power(25_000_000_000L),
                    CriticalRecipeMaps.formatted("simple.ignition.helium", number(BigDecimal.valueOf(50_000_000L))),
                    text("ignition.once"));
            } else if (operation.equals("stellar_sustain")) {
                rows(text("stellar.phase_time"), power(1_000_000L),
                    CriticalRecipeMaps.formatted("simple.sustain.helium", number(BigDecimal.valueOf(40_000L))),
                    text("sustain.always"));
            } else {
                // longValueExact throws ArithmeticException when baseEu is outside the long range.
                rows(
                    text("fusion.time"),
                    power(display.baseEu.longValueExact()),
                    CriticalRecipeMaps
                        .formatted("simple.fusion.discount", fusionDiscount(display)));
            }
        } else if (operation.equals("turbine")) {
            turbine(new Plot(CriticalNEILayout.flow(display, true)));
            // Heat per litre is baseEu over the first fluid input amount as an exact BigDecimal
            // division, which throws ArithmeticException for a zero amount or a non-terminating
            // quotient such as 10/3.
            rows(
                CriticalRecipeMaps.formatted(
                    "simple.turbine.heat_per_l",
                    number(
                        new BigDecimal(display.baseEu).divide(BigDecimal.valueOf(recipe.mFluidInputs[0].amount)))),
                CriticalRecipeMaps.formatted("simple.turbine.efficiency", 1, 20),
                CriticalRecipeMaps.formatted("simple.turbine.warmup", 20),
                text("turbine.cycle"),
                text("turbine.condensation"));
        } else if (operation.equals("solar_dust")) {
            // The solar dust flow is built with false where every other diagram passes true.
            irradiation(new Plot(CriticalNEILayout.flow(display, false)));
            rows(text("irradiation.cycle"), text("irradiation.parallel"), text("irradiation.no_energy"),
                text("irradiation.output"));
        } else {
            // Boiler colour priority: plasma, then solar_salt, then water. Rows follow only when
            // plasma or solar data exist.
            boiler(display.plasma != null ? BOILER_PLASMA : operation.equals("solar_salt") ? BOILER_SALT : BOILER_WATER,
                new Plot(CriticalNEILayout.flow(display, true)));
            if (display.plasma != null) rows(plasmaRows(display.plasma));
            else if (display.solar != null) rows(solarRows(display.solar));
        }
    }

    /**
     * Works an example batch at five times the entry's half-saturation stock, with 0.6 and the
     * second coolant and exciter of CriticalSolarPolicy.
     */
    public static String[] plasmaRows(CriticalPlasmaCatalog.Entry entry) {
        BigInteger output = entry.batchLitres(entry.halfSaturation.multiply(BigInteger.valueOf(5L)), 0.6D,
            CriticalSolarPolicy.COOLANTS.get(1), CriticalSolarPolicy.EXCITERS.get(1));
        // The coefficient is base dense supercritical litres times 5, integer-divided by 2, then
        // times hotLitres over denseSteamLitres, rounded HALF_UP to 3 places. Example: base 10
        // gives 25, hot 3 and dense 4 give 75/4 = 18.750.
        BigDecimal coefficient = new BigDecimal(CriticalSolarPolicy.baseDenseSupercriticalLitres()
            .multiply(BigInteger.valueOf(5L))
            .divide(BigInteger.valueOf(2L)))
                .multiply(new BigDecimal(entry.hotLitres))
                .divide(new BigDecimal(entry.denseSteamLitres), 3, RoundingMode.HALF_UP);
        // The heat row divides equivalentEU of the example output by 20, an exact division that
        // always terminates.
        return new String[] { text("plasma.formula"),
            CriticalRecipeMaps.formatted("simple.plasma.maximum", plasmaNumber(coefficient)),
            CriticalRecipeMaps.formatted("simple.plasma.half", plasmaNumber(new BigDecimal(entry.halfSaturation))),
            text("plasma.multiplier"), text("plasma.example"),
            CriticalRecipeMaps.formatted("simple.plasma.output", plasmaNumber(new BigDecimal(output))),
            CriticalRecipeMaps.formatted("simple.plasma.heat",
                plasmaNumber(new BigDecimal(entry.equivalentEU(output)).divide(BigDecimal.valueOf(20L)))) };
    }

    /**
     * Uses the largest of T (10^12), G (10^9) or M (10^6) that the value reaches, rounded to 3
     * places; number then drops trailing zeros. Example: 2,345,678 becomes 2.345678, rounds to
     * 2.346 and shows "2.346M". Below a million, 1234.5 shows "1,234.5".
     */
    private static String plasmaNumber(BigDecimal value) {
        for (int power : new int[] { 12, 9, 6 }) {
            BigDecimal unit = BigDecimal.TEN.pow(power);
            if (value.compareTo(unit) >= 0) {
                return number(value.divide(unit).setScale(3, RoundingMode.HALF_UP)) + (power == 12 ? "T"
                    : power == 9 ? "G" : "M");
            }
        }
        return number(value.setScale(3, RoundingMode.HALF_UP));
    }

    /**
     * The conversion line divides denseSteamLitres by hotLitres exactly, which throws
     * ArithmeticException when the quotient does not terminate or hotLitres is zero.
     */
    public static List<String> plasmaTooltip(CriticalPlasmaCatalog.Entry entry) {
        return Arrays.asList(
            CriticalRecipeMaps.text("showcase.plasma.variables"),
            CriticalRecipeMaps.text("showcase.solar.heat"),
            CriticalRecipeMaps
                .formatted("showcase.plasma.exact_half", number(new BigDecimal(entry.halfSaturation))),
            CriticalRecipeMaps.text("showcase.plasma.exchanger"), CriticalRecipeMaps.formatted(
                "showcase.plasma.conversion",
                number(
                    new BigDecimal(entry.denseSteamLitres).divide(new BigDecimal(entry.hotLitres)))),
            CriticalRecipeMaps.formatted(
                "showcase.plasma.exact_maximum",
                number(new BigDecimal(entry.hotLitres)),
                number(new BigDecimal(entry.denseSteamLitres))));
    }

    /**
     * The heat line is always present; the two supercritical and superheated lines are added only
     * in SALT mode.
     */
    public static List<String> solarTooltip(SolarDisplay entry) {
        List<String> lines = new ArrayList<>();
        lines.add(CriticalRecipeMaps.text("showcase.solar.heat"));
        if (entry.mode == SteamMode.SALT) {
            lines.add(CriticalRecipeMaps.text("showcase.solar.salt_supercritical"));
            lines.add(CriticalRecipeMaps.text("showcase.solar.salt_superheated"));
        }
        return lines;
    }

    /**
     * Only the input key depends on the mode, picking the salt or water wording.
     */
    public static String[] solarRows(SolarDisplay entry) {
        boolean salt = entry.mode == SteamMode.SALT;
        return new String[] {
            CriticalRecipeMaps.formatted(
                "simple.solar.formula",
                solarNumber(entry.coefficient),
                solarNumber(entry.halfSaturationStock)),
            text("solar.variables"), text("solar.multiplier"),
            CriticalRecipeMaps.formatted(
                "simple.solar.example",
                solarNumber(entry.exampleStock),
                number(BigDecimal.valueOf(entry.multiplier))),
            CriticalRecipeMaps.formatted(
                "simple.solar.input." + (salt ? "salt" : "water"),
                solarNumber(entry.inputLitres)),
            CriticalRecipeMaps.formatted("simple.solar.output", solarNumber(entry.outputLitres)),
            CriticalRecipeMaps.formatted("simple.solar.heat", solarNumber(entry.heatEU)) };
    }

    /**
     * Unlike plasmaNumber, this does not round before formatting, so number rounds to at most 4
     * places with DecimalFormat's default HALF_EVEN. Example: 1,234,567,890 becomes 1.23456789 and
     * shows "1.2346G". Division by a power of ten always terminates.
     */
    private static String solarNumber(BigInteger value) {
        BigDecimal amount = new BigDecimal(value);
        BigDecimal tera = BigDecimal.valueOf(1_000_000_000_000L);
        BigDecimal giga = BigDecimal.valueOf(1_000_000_000L);
        BigDecimal mega = BigDecimal.valueOf(1_000_000L);
        if (amount.compareTo(tera) >= 0) return number(amount.divide(tera)) + "T";
        if (amount.compareTo(giga) >= 0) return number(amount.divide(giga)) + "G";
        if (amount.compareTo(mega) >= 0) return number(amount.divide(mega)) + "M";
        return number(amount);
    }

    /**
     * Three group boxes 48 px wide at a 53 px pitch. Groups before the current one get a dark
     * fill, the current one a brown fill plus a gold bar whose length follows phase(45), and later
     * ones keep the edge colour.
     */
    private static void construction(DisplayInfo display) {
        label(text("build.title"), 8, 6, GOLD);
        label(text("build.target." + display.kind.key), 8, 20, INK);
        int group = display.constructionGroup();
        for (int item = 0; item < 3; item++) {
            int x = 8 + item * 53;
            frame(x, 31, 48, 13, item <= group ? GOLD : EDGE);
            if (item < group) rect(x + 1, 32, x + 47, 43, 0xFF3D443F);
            if (item == group) {
                rect(x + 1, 32, x + 47, 43, 0xFF5B5140);
                rect(x + 1, 43, x + 2 + phase(45), 44, GOLD);
            }
            centered(text("build.group." + item), x + 24, 33, item <= group ? GOLD : MUTED);
        }
        // Rows sit at y 59, 95 and 131, with their text drawn 11 px above that.
        for (int row = 0; row < 3; row++) {
            int y = 59 + row * 36;
            // Stage 0 ticks per row are 40, 36,000 and 1,728,000; other stages use 400 for each
            // row.
            int ticks = display.constructionStage() != 0 ? 400
                : row == 0 ? 40 : row == 1 ? 36_000 : 1_728_000;
            // Divisors turn ticks into a displayed count: stage 0 row 1 is 36,000/1,200 = 30
            // minutes, row 2 is 1,728,000/72,000 = 24 hours, and otherwise /20, so 40 gives 2 and
            // 400 gives 20.
            int time = ticks / ((display.constructionStage() == 0 && row == 1) ? 1_200
                : (display.constructionStage() == 0 && row == 2) ? 72_000 : 20);
            // Stage 0 rows use cell, minutes and hours; every later stage uses step and also
            // passes constructionSteps(row).
            String unit = (display.constructionStage() == 0 && row == 1) ? "minutes"
                : (display.constructionStage() == 0 && row == 2) ? "hours"
                    : (display.constructionStage() == 0 && row == 0) ? "cell" : "step";
            String rate = display.constructionStage() == 0
                ? CriticalRecipeMaps.formatted("simple.build.time." + unit, time)
                : CriticalRecipeMaps.formatted(
                    "simple.build.time.steps",
                    time,
                    display.constructionSteps(row));
            FontRenderer renderer = Minecraft.func_71410_x().field_71466_p;
            // rate is placed at 161 minus the renderer's func_78256_a measure of it, and the
            // target text is wrapped to end 5 px before that.
            int productStart = 161 - renderer.func_78256_a(rate);
            String target = text("build.row." + display.constructionStage() + "." + row);
            // Stage 0 rows 0 and 1 draw one unwrapped label; the others wrap. A single line stays
            // at y-11, while several start 7 px higher at y-18 and step down 9 px.
            if (display.constructionStage() == 0 && row != 2) label(target, 13, y - 11, INK);
            else {
                List<String> wrapped = renderer.func_78271_c(target,
                    productStart - 13 - 5);
                int lineY = wrapped.size() == 1 ? y - 11 : y - 18;
                for (String line : wrapped) {
                    label(line, 13, lineY, INK);
                    lineY += 9;
                }
            }
            label(rate, productStart, y - 11, MUTED);
        }
    }

    /**
     * Inlet pipe, a 26x16 local box, four bars, an outlet pipe and a pulse. Bar heights are 4 +
     * ((phase + 3*item) mod 8), so they range 4..11 in a staggered wave and rise from local y 6.
     * The pulse slides from local x 15 to 28 as phase(14) runs 0..13.
     */
    private static void boiler(int color, Plot plot) {
        plot.line(-31, 0, -13, 0, color);
        plot.frame(-13, -8, 26, 16, color);
        int phase = phase(20);
        for (int item = 0; item < 4; item++) {
            int level = 4 + ((phase + item * 3) % 8);
            plot.rect(-9 + item * 5, 6 - level, -6 + item * 5, 6, color);
        }
        plot.line(13, 0, 31, 0, color);
        int pulse = phase(14);
        plot.rect(15 + pulse, -1, 18 + pulse, 2, color);
        plot.input(color);
        plot.output(color);
    }

    private static void turbine(Plot plot) {
        plot.input(HEAT);
        plot.line(-31, 0, -31, -5, HEAT);
        plot.line(-31, -5, -14, -5, HEAT);
        plot.ring(0, -5, 14, EDGE);
        plot.ring(0, -5, 11, HEAT);
        // Rotor speed ramps linearly up to ratio times its base speed over rampTicks.
        int rampTicks = 240;
        // t restarts at 0 every 240 ticks, so the spin-up repeats.
        double t = phase(rampTicks);
        double ratio = 20.0D;
        // Angle is the integral of a speed that grows linearly from pi/32 per tick to ratio times
        // that, since its derivative is pi/32 * (1 + 19 * t/240). At t = 240 that is 20x the base
        // speed.
        double angle = Math.PI / 32.0D * (t + (ratio - 1.0D) * t * t / (2 * rampTicks));
        // Six blades 60 degrees apart with radius 11 around (0,-5). Each has a 3 px hook turned
        // one radian, and blade 0 carries a plasma square so the rotation is visible.
        for (int blade = 0; blade < 6; blade++) {
            double bladeAngle = angle + blade * Math.PI / 3.0D;
            int x = (int) (Math.cos(bladeAngle) * 11.0D);
            int y = -5 + (int) (Math.sin(bladeAngle) * 11.0D);
            plot.line(0, -5, x, y, GOLD);
            plot.line(x, y, x + (int) (Math.cos(bladeAngle + 1.0D) * 3.0D),
                y + (int) (Math.sin(bladeAngle + 1.0D) * 3.0D), GOLD);
            if (blade == 0) plot.rect(x - 1, y - 1, x + 2, y + 2, PLASMA);
        }
        plot.rect(-2, -7, 3, -2, INK);
        plot.line(14, -5, 28, -5, GOLD);
        plot.chevron(29, -5, GOLD);
        // The water return loop runs under the rotor, and its droplet moves left from local x 28
        // as phase(56) runs 0..55.
        plot.line(31, 0, 31, 15, WATER);
        plot.line(31, 15, -29, 15, WATER);
        plot.line(-29, 15, -29, 7, WATER);
        plot.rect(28 - phase(56), 14, 31 - phase(56), 17, WATER);
        plot.output(WATER);
    }

    private static void irradiation(Plot plot) {
        plot.input(GOLD);
        plot.line(-31, 0, -24, 0, GOLD);
        plot.ring(-8, 0, 10, GOLD);
        plot.rect(-13, -5, -2, 6, HEAT);
        // Eight rays at 45 degree steps between radius 13 and 16 around local (-8, 0).
        for (int beam = 0; beam < 8; beam++) {
            double angle = beam * Math.PI / 4.0D;
            plot.line(-8 + (int) (Math.cos(angle) * 13.0D), (int) (Math.sin(angle) * 13.0D),
                -8 + (int) (Math.cos(angle) * 16.0D), (int) (Math.sin(angle) * 16.0D), GOLD);
        }
        for (int spark = 0; spark < 3; spark++) {
            // Three sparks 6 apart cycle over local x 11..28. Example: phase 15 for spark 1 gives
            // 11 + (21 mod 18) = 14.
            int x = 11 + ((phase(18) + spark * 6) % 18);
            plot.line(x, -6, x + 3, -9, PLASMA);
            plot.line(x, 0, x + 3, 0, GOLD);
            plot.line(x, 6, x + 3, 9, PLASMA);
        }
        plot.output(GOLD);
        plot.frame(23, 18, 6, 6, PLASMA);
        plot.rect(12, 23, 15, 26, GOLD);
        plot.rect(19, 27, 22, 30, HEAT);
    }

    private static void stellar(String operation, Plot plot) {
        boolean ignition = operation.equals("stellar_ignition");
        boolean fusion = operation.equals("sun");
        // In the ignition phase the core radius grows from 6 to 12 as phase(28)/4 runs 0..6; other
        // phases keep 12.
        int radius = ignition ? 6 + phase(28) / 4 : 12;
        plot.input(ignition ? HEAT : WATER);
        plot.line(-31, 0, -17, 0, ignition ? HEAT : WATER);
        plot.ring(0, 0, radius + 3, PLASMA);
        plot.ring(0, 0, radius, ignition ? HEAT : GOLD);
        if (fusion) {
            for (int element = 0; element < 3; element++) {
                int elementY = -14 + element * 14;
                plot.line(-31, elementY, -12, 0, SPECTRA[element]);
                // Streams move from local x -31 to -13, since 23*19/24 = 18. targetY follows each
                // stream's line toward y 0, truncating toward zero. Example: elementY -14 at phase
                // 12 gives x -22 and -14 - (-126/19) = -14 + 6 = -8.
                int elementX = -31 + (phase(24) * 19 / 24);
                int targetY = elementY - elementY * (elementX + 31) / 19;
                plot.rect(elementX, targetY, elementX + 3, targetY + 2, SPECTRA[element]);
            }
        } else {
            // Two opposite dots orbit at radius+3, making a full turn every 64 ticks.
            double angle = phase(64) * Math.PI / 32.0D;
            for (int pulse = 0; pulse < 2; pulse++) {
                int x = (int) (Math.cos(angle + pulse * Math.PI) * (radius + 3));
                int y = (int) (Math.sin(angle + pulse * Math.PI) * (radius + 3));
                plot.rect(x - 1, y - 1, x + 2, y + 2, ignition ? HEAT : WATER);
            }
        }
        plot.line(16, 0, 31, 0, PLASMA);
        plot.output(PLASMA);
        plot.rect(-4, -4, 5, 5, HEAT);
        plot.rect(-2, -2, 3, 3, GOLD);
        plot.rect(0, -1, 2, 2, INK);
    }

    /**
     * The bar uses screen coordinates beside the flow centre rather than Plot. Its gold fill is 48
     * px tall above y 93 and scaled vertically by peakMultiplier/100 about that bottom edge, so
     * 100 fills it and 50 fills 24 px, matching chemicalFillHeight.
     */
    private static void chemical(DisplayInfo display, Plot plot) {
        int x = plot.flow.centerX - 6;
        label(text("chemical.bar"), x - 5, 29, MUTED);
        frame(x, 43, 12, 52, EDGE);
        GL11.glPushMatrix();
        try {
            GL11.glTranslatef(x, 93F, 0F);
            GL11.glScalef(1F, display.compound.peakMultiplier / 100F, 1F);
            rect(2, -48, 10, 0, GOLD);
        } finally {
            GL11.glPopMatrix();
        }
        label("100x", x + 12 + 4, 43, GOLD);
        label("1x", x + 12 + 4, 86, MUTED);
    }

    /** Height in pixels of the filled efficiency bar for the given multiplier. */
    public static double chemicalFillHeight(int multiplier) {
        // Example: a multiplier of 75 gives 48*75/100.0 = 36.0.
        return 48 * multiplier / 100.0D;
    }

    /**
     * Returns 0..period-1 from the NEI draw ticks, and floorMod keeps it non-negative for negative
     * ticks. With reduced motion on, every animation is frozen at period/2.
     */
    private static int phase(int period) {
        return Config.criticalUiReducedMotion ? period / 2
            : Math.floorMod(GTNEIDefaultHandler.getDrawTicks(), period);
    }

    /**
     * A right-pointing arrowhead with its tip at (x, y) and arms reaching 3 px back.
     */
    private static void chevron(int x, int y, int color) {
        line(x - 3, y - 3, x, y, color);
        line(x, y, x - 3, y + 3, color);
    }

    /**
     * Four 1 px edges whose outer size is exactly width by height.
     */
    private static void frame(int x, int y, int width, int height, int color) {
        rect(x, y, x + width, y + 1, color);
        rect(x, y + height - 1, x + width, y + height, color);
        rect(x, y, x + 1, y + height, color);
        rect(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Maps diagram-local coordinates onto the flow: x is scaled by diagramWidth/64 around centerX,
     * while y is an unscaled offset from centerY. Diagrams use local x roughly -31..31.
     */
    private static final class Plot {

        private final CriticalNEILayout.Flow flow;
        private final int width;

        private Plot(CriticalNEILayout.Flow flow) {
            this.flow = flow;
            width = flow.diagramWidth;
        }

        private int x(int local) {
            // The division is done in float so fractions survive, and Math.round then rounds half
            // up. Example: width 96 and local 31 give 2976/64 = 46.5, which becomes 47.
            return flow.centerX + Math.round(local * width / 64F);
        }

        private int y(int local) {
            return flow.centerY + local;
        }

        private void rect(int left, int top, int right, int bottom, int color) {
            CriticalNEIShowcase.rect(x(left), y(top), x(right), y(bottom), color);
        }

        private void line(int left, int top, int right, int bottom, int color) {
            CriticalNEIShowcase.line(x(left), y(top), x(right), y(bottom), color);
        }

        /**
         * Edges are inclusive lines, so the outline spans itemWidth by itemHeight local units
         * before horizontal scaling.
         */
        private void frame(int left, int top, int itemWidth, int itemHeight, int color) {
            line(left, top, left + itemWidth - 1, top, color);
            line(left, top + itemHeight - 1, left + itemWidth - 1, top + itemHeight - 1, color);
            line(left, top, left, top + itemHeight - 1, color);
            line(left + itemWidth - 1, top, left + itemWidth - 1, top + itemHeight - 1, color);
        }

        /**
         * 24 chords of 15 degrees each. The x offsets go through x(), so the ring is stretched
         * into an ellipse whenever diagramWidth is not 64.
         */
        private void ring(int centerX, int centerY, int radius, int color) {
            for (int segment = 0; segment < 24; segment++) {
                double start = segment * Math.PI / 12.0D;
                double end = (segment + 1) * Math.PI / 12.0D;
                line(
                    centerX + (int) Math.round(Math.cos(start) * radius),
                    centerY + (int) Math.round(Math.sin(start) * radius),
                    centerX + (int) Math.round(Math.cos(end) * radius),
                    centerY + (int) Math.round(Math.sin(end) * radius),
                    color);
            }
        }

        private void chevron(int tipX, int tipY, int color) {
            line(tipX - 3, tipY - 3, tipX, tipY, color);
            line(tipX, tipY, tipX - 3, tipY + 3, color);
        }

        /**
         * Joins the pixel right of the input slot to local x -31 on the centre line.
         */
        private void input(int color) {
            CriticalNEIShowcase.line(flow.inputRight + 1, flow.centerY, x(-31), flow.centerY, color);
        }

        /**
         * Ends 3 px before the output slot, with an arrowhead tip at that point.
         */
        private void output(int color) {
            int stop = flow.outputLeft - 3;
            CriticalNEIShowcase.line(x(31), flow.centerY, stop, flow.centerY, color);
            CriticalNEIShowcase.chevron(stop, flow.centerY, color);
        }
    }

    /**
     * Horizontal and vertical strokes become one rect that covers both endpoints. Diagonals step
     * one pixel per unit of the larger delta, with integer division truncating. Example: (0,0) to
     * (3,1) plots y 0, 0, 0, 1.
     */
    private static void line(int x1, int y1, int x2, int y2, int color) {
        if (x1 == x2 || y1 == y2) {
            rect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2) + 1, Math.max(y1, y2) + 1, color);
            return;
        }
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        for (int step = 0; step <= steps; step++) {
            int x = x1 + (steps == 0 ? 0 : (x2 - x1) * step / steps);
            int y = y1 + (steps == 0 ? 0 : (y2 - y1) * step / steps);
            rect(x, y, x + 1, y + 1, color);
        }
    }

    public static String power(long eut) {
        String eutText = TooltipHelper.EU_VOLT_COLOR
            + NumberFormatUtil.formatNumber(
                eut,
                new FormatOptions().setDecimalPlaces(0)
                    .disableExponentialFormatting())
            + TooltipHelper.TIER_COLOR + " EU/t" + EnumChatFormatting.GRAY;
        int maximumTier = 14;
        // The tier is clamped to 1..14 whatever getTier returns.
        int tier = Math.max(1, Math.min(maximumTier, GTUtility.getTier(eut)));
        // Amperage is 1 up to V[14], else the ceiling of eut over V[14]. Example: 2.5 x V[14]
        // gives 2 + 1 = 3A.
        long amperage = eut <= GTValues.V[maximumTier]
            ? 1 : eut / GTValues.V[maximumTier] + (eut % GTValues.V[maximumTier] == 0 ? 0 : 1);
        return eutText + " ("
            + TooltipHelper.AMP_COLOR
            + NumberFormatUtil.formatNumber(
                amperage,
                new FormatOptions().setDecimalPlaces(0)
                    .disableExponentialFormatting())
            + "A " + GTUtility.getColoredTierNameFromTier((byte) tier) + ")";
    }

    @SuppressWarnings("unused")
    private static String maxAmps(int amps) {
        return TooltipHelper.AMP_COLOR
            + NumberFormatUtil.formatNumber(
                amps,
                new FormatOptions().setDecimalPlaces(0)
                    .disableExponentialFormatting())
            + "A " + GTUtility.getColoredTierNameFromTier((byte) 14) + EnumChatFormatting.GRAY;
    }

    /**
     * Shows the percentage of nativeEut saved by baseEu, to 4 places. Example: native 1000 and
     * base 750 give "25". A non-positive native value returns "0" before any division by zero, and
     * a base above native gives a negative figure.
     */
    public static String fusionDiscount(DisplayInfo display) {
        if (display.nativeEut <= 0L) return "0";
        return number(
            BigDecimal.valueOf(display.nativeEut)
                .subtract(new BigDecimal(display.baseEu))
                .multiply(BigDecimal.valueOf(100))
                .divide(BigDecimal.valueOf(display.nativeEut), 4, RoundingMode.HALF_UP));
    }

    /**
     * Locale.ROOT fixes comma grouping and a dot decimal point whatever the client locale. Up to 4
     * fraction digits are kept, and trailing zeros are dropped.
     */
    private static String number(BigDecimal value) {
        DecimalFormat format = new DecimalFormat(
            "#,##0.####",
            DecimalFormatSymbols.getInstance(Locale.ROOT));
        return format.format(value);
    }

    /**
     * Each value is wrapped to 140 px, 11 px per line, starting below the chemical divider; lines
     * of the first value are gold.
     */
    private static void chemicalRows(String... values) {
        int y = 105;
        for (int index = 0; index < values.length; index++) {
            for (String line : Minecraft.func_71410_x().field_71466_p.func_78271_c(values[index], 140)) {
                label(line, 8, y, index == 0 ? GOLD : INK);
                y += 11;
            }
        }
    }

    /**
     * Rows start at y 97, below the divider at 91, and wrap to 154 px. A power row too wide by
     * func_78256_a is split at its last " (" so the amperage and tier part gets its own grey line.
     * Colours by row index: 0 gold, 4 muted, others ink.
     */
    private static void rows(String... values) {
        int y = 97;
        FontRenderer renderer = Minecraft.func_71410_x().field_71466_p;
        for (int index = 0; index < values.length; index++) {
            int power = values[index].lastIndexOf(" (");
            List<String> wrapped;
            if (values[index].contains(" EU/t") && power >= 0
                && renderer.func_78256_a(values[index]) > 154) {
                wrapped = new ArrayList<>(
                    renderer.func_78271_c(values[index].substring(0, power), 154));
                wrapped.add(EnumChatFormatting.GRAY + values[index].substring(power + 1));
            } else {
                wrapped = renderer.func_78271_c(values[index], 154);
            }
            for (String line : wrapped) {
                label(line, 8, y, index == 0 ? GOLD : index == 4 ? MUTED : INK);
                y += 11;
            }
        }
    }

    /**
     * All keys here live under the simple. prefix.
     */
    private static String text(String key) {
        return CriticalRecipeMaps.text("simple." + key);
    }

    /**
     * Shifts the label left by half the renderer's func_78256_a measure of the value.
     */
    private static void centered(String value, int centerX, int y, int color) {
        label(value, centerX - Minecraft.func_71410_x().field_71466_p.func_78256_a(value) / 2, y, color);
    }

    private static void label(String value, int x, int y, int color) {
        Minecraft.func_71410_x().field_71466_p.func_78276_b(value, x, y, color);
    }

    /**
     * Every drawing helper in the class ends here, with corners taken as given.
     */
    private static void rect(int x1, int y1, int x2, int y2, int color) {
        Gui.func_73734_a(x1, y1, x2, y2, color);
    }
}
