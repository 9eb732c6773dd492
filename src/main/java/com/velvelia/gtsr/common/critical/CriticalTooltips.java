/*
 * Builds GregTech multiblock tooltips for critical machines, with a null kind standing for the
 * loom. create first writes the machine-type line. It then adds either a short frozen notice for
 * unreleased kinds, or a kind-specific body of localized lines followed by a structure section
 * whose layout depends on whether the kind supports v2 structures. All text is looked up under the
 * gtsr.critical. prefix, most lines through info in gray, and the solar body also computes a
 * worked pulse example from CriticalSolarPolicy.
 */
package com.velvelia.gtsr.common.critical;

import com.gtnewhorizon.gtnhlib.util.numberformatting.NumberFormatUtil;
import com.gtnewhorizon.gtnhlib.util.numberformatting.options.FormatOptions;
import com.velvelia.gtsr.common.util.GTSRUtils;

import gregtech.api.enums.GTValues;
import gregtech.api.util.GTUtility;
import gregtech.api.util.MultiblockTooltipBuilder;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Locale;

import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.StatCollector;

/** Native tooltip builder for critical machines. */
public final class CriticalTooltips {

    private CriticalTooltips() {}

    public static MultiblockTooltipBuilder create(CriticalMachineKind preset) {
        MultiblockTooltipBuilder tt = new MultiblockTooltipBuilder();
        tt.addMachineType(tr(preset == null ? "v2.loom_type" : "kind." + preset.key));
        // Unreleased kinds return here without a body or structure section.
        if (preset != null && !preset.isReleased()) {
            tt.addInfo(EnumChatFormatting.YELLOW + tr("tooltip.frozen"))
                .addInfo(tr("tooltip.unobtainable"));
            tt.addInfo(GTSRUtils.getAddedByLine())
                .toolTipFinisher();
            return tt;
        }

        if (preset == null) {
            loom(tt);
        } else {
            switch (preset) {
                case SOLAR:
                    solar(tt);
                    break;
                case TURBINE:
                    turbine(tt);
                    break;
                case SUN:
                    sun(tt);
                    break;
                case BATTERY:
                    battery(tt);
                    break;
                default:
                    // A released kind without a case here throws, so any kind added later needs
                    // its own body method.
                    throw new IllegalArgumentException("Unreleased critical machine: " + preset);
            }
        }
        // The construction header appears only for machine kinds; the loom goes straight into its
        // structure section.
        if (preset != null) {
            tt.addSeparator()
                .addInfo(EnumChatFormatting.BOLD + tr("tooltip.native.construction"));
        }
        if (preset == null || CriticalMachineState.supportsV2Kind(preset)) {
            v2Structure(tt, preset);
        } else {
            legacyStructure(tt);
        }
        tt.addInfo(GTSRUtils.getAddedByLine())
            .toolTipFinisher();
        return tt;
    }

    private static void loom(MultiblockTooltipBuilder tt) {
        info(tt, "loom.purpose");
        info(tt, "loom.machines");
        tt.addSeparator();
        info(tt, "loom.manage");
        info(tt, "loom.ports");
    }

    private static void solar(MultiblockTooltipBuilder tt) {
        info(tt, "solar.purpose");
        info(tt, "solar.water");
        info(tt, "solar.salt");
        info(tt, "solar.plasma");
        info(tt, "cycle");
        info(tt, "solar.power_off");
        tt.addSeparator();
        info(tt, "solar.steam_amount");
        info(tt, "solar.salt_amount");
        info(tt, "solar.plasma_amount");
        info(tt, "solar.stock");
        info(tt, "solar.private");
        info(tt, "solar.heat_steam");
        info(tt, "solar.heat_converted");
        info(tt, "solar.dimension");
        tt.addSeparator();
        info(tt, "solar.media_fixed");
        info(tt, "solar.coolant");
        // Adds one line per coolant, in the order COOLANTS lists them; the exciter loop below
        // works the same way.
        for (CriticalSolarPolicy.Entry coolant : CriticalSolarPolicy.COOLANTS) {
            policyEntry(tt, "coolant", coolant, EnumChatFormatting.AQUA);
        }
        tt.addSeparator();
        info(tt, "solar.excitation");
        for (CriticalSolarPolicy.Entry exciter : CriticalSolarPolicy.EXCITERS) {
            policyEntry(tt, "exciter", exciter, EnumChatFormatting.LIGHT_PURPLE);
        }
        tt.addSeparator();
        info(tt, "solar.example_water_combination");
        info(tt, "solar.example_water_output");
        info(tt, "solar.example_salt_output");
        tt.addSeparator();
        info(tt, "solar.pulse_maximum");
        // The example input is five times the stock's half-saturation volume, at factor 0.6, with
        // the coolant and exciter at index 1 and a final argument of 5.
        BigInteger litres = CriticalSolarPolicy.stockHalfSaturationLitres()
            .multiply(BigInteger.valueOf(5L));
        BigInteger heat = CriticalSolarPolicy.batchWaterHalfHeat(
            litres,
            0.6D,
            CriticalSolarPolicy.COOLANTS.get(1),
            CriticalSolarPolicy.EXCITERS.get(1),
            5);
        // Heat is multiplied by 2,000 before it is divided by 200, so integer division truncates
        // only at the end; the net effect is heat times 10.
        BigInteger eu = heat.multiply(BigInteger.valueOf(2_000L))
            .divide(BigInteger.valueOf(200L));
        // Division by 400 always terminates in decimal, so divide without a scale is exact here;
        // for example, 8,000 EU gives 20.
        BigDecimal watts = new BigDecimal(eu).divide(BigDecimal.valueOf(400L));
        // Amps are rounded half-up to two decimals against the voltage at index 14 of GTValues.V,
        // which matches the tier name shown.
        BigDecimal amps = watts.divide(BigDecimal.valueOf(GTValues.V[14]), 2, RoundingMode.HALF_UP);
        FormatOptions format = new FormatOptions().setDecimalPlaces(2)
            .disableExponentialFormatting();
        // EU and watts are shown scaled down by 10^12, so 8,000,000,000,000 EU prints as 8.00;
        // exponential notation is disabled so the values stay plain.
        tt.addInfo(
            EnumChatFormatting.GRAY + formatted(
                "solar.pulse_example",
                NumberFormatUtil.formatNumber(
                    new BigDecimal(eu).divide(BigDecimal.valueOf(1_000_000_000_000L))
                        .doubleValue(),
                    format),
                NumberFormatUtil.formatNumber(
                    watts.divide(BigDecimal.valueOf(1_000_000_000_000L))
                        .doubleValue(),
                    format),
                NumberFormatUtil.formatNumber(amps.doubleValue(), format),
                GTUtility.getColoredTierNameFromTier((byte) 14)));
    }

    private static void turbine(MultiblockTooltipBuilder tt) {
        info(tt, "turbine.input");
        info(tt, "turbine.output");
        info(tt, "cycle");
        tt.addSeparator();
        info(tt, "turbine.heat");
        info(tt, "turbine.generation");
        info(tt, "turbine.example");
        tt.addSeparator();
        info(tt, "turbine.efficiency");
        info(tt, "turbine.load");
        info(tt, "turbine.warmup");
        info(tt, "turbine.idle");
        info(tt, "turbine.water");
    }

    private static void sun(MultiblockTooltipBuilder tt) {
        info(tt, "sun.purpose");
        info(tt, "cycle");
        info(tt, "sun.parallel");
        tt.addSeparator();
        info(tt, "sun.ignition");
        info(tt, "sun.ignition_time");
        info(tt, "sun.sustain");
        info(tt, "sun.pause");
        info(tt, "sun.extinguish");
        info(tt, "sun.plasma");
        tt.addSeparator();
        info(tt, "sun.discount");
        info(tt, "sun.power");
        info(tt, "sun.example");
        info(tt, "sun.limits");
        info(tt, "sun.switch");
    }

    private static void battery(MultiblockTooltipBuilder tt) {
        info(tt, "battery.purpose");
        info(tt, "battery.input");
        info(tt, "battery.output");
        info(tt, "cycle");
        tt.addSeparator();
        info(tt, "battery.compounds");
        info(tt, "battery.ratio");
        info(tt, "battery.scaling");
        tt.addSeparator();
        info(tt, "battery.quality");
        info(tt, "battery.efficiency");
        info(tt, "battery.heat");
        info(tt, "battery.example");
    }

    /**
     * Resolves to gtsr.critical.tooltip.native.<key> and prefixes it with gray.
     */
    private static void info(MultiblockTooltipBuilder tt, String key) {
        tt.addInfo(EnumChatFormatting.GRAY + tr("tooltip.native." + key));
    }

    private static void policyEntry(MultiblockTooltipBuilder tt, String section, CriticalSolarPolicy.Entry entry,
        EnumChatFormatting colour) {
        // The medium's name is coloured and then reset to gray, so the rest of the line keeps the
        // base colour. A multiplier of 1.50 prints as 1.5 and 2.0 prints as 2. litresPerSecond is
        // truncated to long and grouped under Locale.ROOT, so 12000 becomes 12,000.
        tt.addInfo(
            EnumChatFormatting.GRAY + formatted(
                "solar.medium",
                colour + tr("solar." + section + "." + entry.id) + EnumChatFormatting.GRAY,
                BigDecimal.valueOf(entry.multiplier)
                    .stripTrailingZeros()
                    .toPlainString(),
                String.format(Locale.ROOT, "%,d", (long) entry.litresPerSecond)));
    }

    private static String formatted(String key, Object... values) {
        // Uses the formatting variant of the StatCollector lookup, substituting values into the
        // translated pattern under the same native prefix that info uses.
        return StatCollector.func_74837_a("gtsr.critical.tooltip.native." + key, values);
    }

    /** Structure section for the loom and for kinds with v2 support. */
    private static void v2Structure(MultiblockTooltipBuilder tt, CriticalMachineKind kind) {
        // The loom and v2 kinds share a 112 by 180 by 112 block, and every port type shows the
        // same v2.ports text; only the controller label and the port notes below depend on the
        // kind.
        tt.beginStructureBlock(112, 180, 112, false)
            .addController(tr(kind == null ? "v2.loom_controller" : "v2.main_controller"))
            .addStructureInfo(tr("tooltip.native.structure.region"))
            .addStructureInfo(tr("tooltip.native.structure.base"))
            .addInputBus(tr("v2.ports"
            ))
            .addInputHatch(
                tr(
                    "v2.ports"
            ))
            .addOutputBus(
                tr(
                    "v2.ports"
            ))
            .addOutputHatch(
                tr(
                    "v2.ports"
            ))
            .addEnergyHatch(
                tr(
                    "v2.ports"
            ));
        // A null kind means the loom, which gets its own port note; machine kinds get the
        // main-port lines.
        if (kind == null) {
            tt.addStructureInfo(tr("tooltip.native.structure.loom_ports"));
        } else {
            tt.addStructureInfo(tr("tooltip.native.structure.main_ports"))
                .addStructureInfo(tr("tooltip.native.structure.main_ports_span"));
        }
        tt.addStructureInfo(tr("tooltip.physical_inputs"))
            .addStructureInfo(tr("tooltip.native.structure.hatches"));
    }

    /** Structure section for kinds without v2 support. */
    private static void legacyStructure(MultiblockTooltipBuilder tt) {
        // Kinds without v2 support get an 80 by 162 by 80 block and a fixed list of lines that
        // does not vary by kind.
        tt.beginStructureBlock(80, 162, 80, false)
            .addController(tr("tooltip.controller"))
            .addInputBus(tr("tooltip.ports"))
            .addInputHatch(tr("tooltip.ports"))
            .addOutputHatch(tr("tooltip.ports"))
            .addEnergyHatch(tr("tooltip.ports"))
            .addStructureInfo(tr("tooltip.loom_bounds"))
            .addStructureInfo(tr("tooltip.loom_hatches"))
            .addStructureInfo(tr("tooltip.bounds"))
            .addStructureInfo(tr("tooltip.material"))
            .addStructureInfo(tr("tooltip.hatches"))
            .addStructureInfo(tr("tooltip.loom_energy"))
            .addStructureInfo(tr("tooltip.physical_inputs"))
            .addStructureInfo(tr("tooltip.port_hint"));
    }

    private static String tr(String key) {
        // Every key gets the gtsr.critical. prefix, so callers pass only the suffix.
        return StatCollector.func_74838_a("gtsr.critical." + key);
    }
}
