/*
 * Builds one layout description for each combination of family, tier, machine kind and
 * optional-port flag. select maps a geometry version and revision to a Family and returns a cached
 * shared instance, whose constructor derives model slugs, frame size and flags. The static
 * predicates classify geometry voxels by model name, group, material and coordinates as hatch
 * positions, looms, controllers, supply parts, optional work ports or paid chamber slots. isHatch
 * combines them with the instance flag separatePaidPorts. Instances have only final fields and
 * live in a ConcurrentHashMap shared by all callers.
 */
package com.velvelia.gtsr.common.critical;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CriticalLayoutDefinition {

    /**
     * Block coordinates and sizes of the V1 and V2 frames. The V2 values anchor the predicates
     * below: for example, the controller sits at x 56, y 4, on z 35 or z 47.
     */
    public static final int V1_CONTROLLER_X = 40;
    public static final int V1_CONTROLLER_Y = 0;
    public static final int V1_CONTROLLER_Z = 33;
    public static final int V1_SHAPE_MAX = 76;
    public static final int V1_LOOM_TOP = 35;
    public static final int V1_LOOM_MIN_Z = 32;
    public static final int V1_LOOM_MAX_X = 47;
    public static final int V1_LOOM_SIZE_X = 15;
    public static final int V1_LOOM_SIZE_Z = 16;
    public static final int V1_LOOM_CONTROLLER_A = 7;
    public static final int V1_LOOM_CONTROLLER_C = 1;
    public static final int V2_SIZE = 112;
    public static final int V2_CONTROLLER_X = 56;
    public static final int V2_CONTROLLER_Y = 4;
    public static final int V2_MAIN_Z = 35;
    public static final int V2_LOOM_Z = 47;

    /**
     * Every family except V1 uses the V2 frame, and select maps revisions onto them.
     */
    public enum Family {

        V1,
        LEGACY_V2,
        V25,
        V27,
        V30,
        V31,
        V32,
        CURRENT
    }

    /**
     * Keyed by the same string as cacheKey, so computeIfAbsent builds each combination once, even
     * under concurrent calls.
     */
    private static final Map<String, CriticalLayoutDefinition> DEFINITIONS = new ConcurrentHashMap<>();
    public final Family family;
    public final CriticalTier tier;
    public final CriticalMachineKind kind;
    public final String loomSlug;
    public final String baseSlug;
    public final String machineSlug;
    public final boolean v2;
    public final boolean legacy;
    public final boolean frozenPlugins;
    public final boolean optionalWorkPorts;
    public final int frameSize;
    public final int frameHeight;
    /**
     * Always equal to optionalWorkPorts. When it is set, isHatch drops paid-row positions that are
     * not looms.
     */
    private final boolean separatePaidPorts;
    private final String cacheKey;

    private CriticalLayoutDefinition(Family family, boolean optionalWorkPorts, CriticalTier tier, CriticalMachineKind kind) {
        this.tier = tier;
        this.kind = kind;
        this.family = family;
        v2 = family != Family.V1;
        legacy = family == Family.LEGACY_V2;
        String slugPrefix;
        switch (family) {
            case V1:
                slugPrefix = "";
                break;
            case LEGACY_V2:
                slugPrefix = "v2_legacy_";
                break;
            case V25:
                slugPrefix = "v2_v25_";
                break;
            case V27:
                slugPrefix = "v2_v27_";
                break;
            case V30:
                slugPrefix = "v2_v30_";
                break;
            case V31:
            case V32:
            case CURRENT:
                slugPrefix = "v2_";
                break;
            default:
                // Reached only by a Family constant that has no case above.
                throw new IncompatibleClassChangeError();
        }
        String prefix = slugPrefix;
        this.loomSlug = prefix + "loom";
        // V31 and V32 get their own base slugs, and other V2 families use prefix + base_t3
        // whatever the tier. V1 uses base_ plus the lower-case tier name, so a V1 tier named T2
        // gives base_t2.
        this.baseSlug = family == Family.V31 ? "v2_v31_base_t3"
            : family == Family.V32 ? "v2_v32_base_t3"
            : v2 ? prefix + "base_t3" : "base_" + tier.name().toLowerCase(Locale.ROOT);
        // True for LEGACY_V2, V25, V27 and V30, which are the families pinned to the v2_v30_
        // machine and plugin slugs.
        this.frozenPlugins = v2 && family != Family.CURRENT && family != Family.V31 && family != Family.V32;
        // Frozen families get v2_v30_solar for the SOLAR kind and v2_v30_sun for every other kind.
        // V31, V32 and CURRENT use v2_ plus kind.key, and V1 uses the lower-case enum name.
        this.machineSlug = v2 ? frozenPlugins ? kind == CriticalMachineKind.SOLAR ? "v2_v30_solar" : "v2_v30_sun" : "v2_" + kind.key : kind.name().toLowerCase(Locale.ROOT);
        this.optionalWorkPorts = optionalWorkPorts;
        this.separatePaidPorts = optionalWorkPorts;
        frameSize = v2 ? V2_SIZE : 80;
        frameHeight = v2 ? 180 : 162;
        // Equals the key select builds, because optionalWorkPorts is its optionalPorts.
        cacheKey = family + ":" + tier + ":" + kind + ":" + optionalWorkPorts;
    }

    public static CriticalLayoutDefinition forState(CriticalMachineState state) {
        return select(state.getGeometryVersion(), state.getV2LayoutRevision(), state.usesLegacyV2Geometry(), state.getTier(), state.getKind());
    }

    /**
     * Any geometryVersion other than 2 gives V1, whatever the revision or legacy flag. For version
     * 2 the legacy flag wins; after that, revision 25 gives V25, other values up to 27 give V27
     * (24 and 26 included), 28 to 30 give V30, 31 gives V31, 32 gives V32, and anything higher
     * gives CURRENT. Optional ports are on for version 2 from revision 30, so revision 30 has them
     * but 29 does not, and a legacy layout at revision 30 has them too.
     */
    public static CriticalLayoutDefinition select(int geometryVersion, int revision, boolean legacy, CriticalTier tier, CriticalMachineKind kind) {
        Family family = geometryVersion != 2 ? Family.V1
            : legacy ? Family.LEGACY_V2
            : revision == 25 ? Family.V25
            : revision <= 27 ? Family.V27
            : revision <= 30 ? Family.V30
            : revision == 31 ? Family.V31
            : revision == 32 ? Family.V32 : Family.CURRENT;
        boolean optionalPorts = geometryVersion == 2 && revision >= 30;
        String key = family + ":" + tier + ":" + kind + ":" + optionalPorts;
        return DEFINITIONS.computeIfAbsent(key, ignored -> new CriticalLayoutDefinition(family, optionalPorts, tier, kind));
    }

    public String cacheKey() {
        return cacheKey;
    }

    /**
     * Frozen families get the v2_v30_plugin_ prefix, and every other family, V1 included, gets
     * v2_plugin_.
     */
    public String pluginSlug(String pluginKind) {
        return (frozenPlugins ? "v2_v30_plugin_" : "v2_plugin_") + pluginKind;
    }

    public int controllerX() {
        return v2 ? V2_CONTROLLER_X : V1_CONTROLLER_X;
    }

    public int controllerY() {
        return v2 ? V2_CONTROLLER_Y : V1_CONTROLLER_Y;
    }

    public int controllerZ(boolean selector) {
        // For V2, selector picks the loom controller at z 47 over the main one at z 35. V1 ignores
        // selector.
        return v2 ? selector ? V2_LOOM_Z : V2_MAIN_Z : V1_CONTROLLER_Z;
    }

    /**
     * Optional work ports always count, since && binds tighter than ||. Other hatch positions
     * count unless separatePaidPorts is set and the voxel is a non-loom in the paid row.
     */
    public boolean isHatch(CriticalGeometry.Voxel voxel) {
        return isOptionalWorkPort(voxel) || isHatchPosition(voxel)
            && (!separatePaidPorts || isLoom(voxel) || !paidRow(voxel));
    }

    public static boolean isLoom(CriticalGeometry.Voxel voxel) {
        boolean result;
        switch (voxel.model) {
            case "loom":
            case "v2_loom":
            case "v2_v25_loom":
            case "v2_v27_loom":
            case "v2_v30_loom":
            case "v2_legacy_loom":
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Matches any v2_ model at x 56, y 4 with z 35 or 47, so V1 voxels never match.
     */
    public static boolean isController(CriticalGeometry.Voxel voxel) {
        return voxel.model.startsWith("v2_") && voxel.x == V2_CONTROLLER_X && voxel.y == V2_CONTROLLER_Y
            && (voxel.z == V2_MAIN_Z || voxel.z == V2_LOOM_Z);
    }

    /**
     * Optional work ports are accepted before the exclusions below, so the supply and plugin rules
     * never reject them.
     */
    public static boolean isHatchPosition(CriticalGeometry.Voxel voxel) {
        if (isOptionalWorkPort(voxel)) {
            return true;
        }
        if (voxel.model.startsWith("v2_")) {
            if (isTerraceSupply(voxel) || isSupplyHullSupply(voxel) || isController(voxel) || voxel.model.startsWith("v2_plugin_") || voxel.model.startsWith("v2_v30_plugin_")) {
                return false;
            }
            // Both cases need y 4. A voxel qualifies either on z 47 at x 50, 53, 59 or 62, or as a
            // static v2_reinforced_panel block inside x 47..65, z 47..65.
            if (isLoom(voxel) && !"v2_legacy_loom".equals(voxel.model)) {
                return voxel.y == V2_CONTROLLER_Y && (voxel.z == V2_LOOM_Z && (voxel.x == 50 || voxel.x == 53 || voxel.x == 59 || voxel.x == 62)
                    || "static".equals(voxel.group) && voxel.x >= 47 && voxel.x <= 65 && voxel.z >= V2_LOOM_Z && voxel.z <= 65
                        && (voxel.block instanceof CriticalMaterials.MaterialBlock
                            && "v2_reinforced_panel".equals(((CriticalMaterials.MaterialBlock) voxel.block).materialId)));
            }
            // Other V2 voxels qualify by block material id. A legacy loom qualifies by that test
            // or at y 4, z 36 with x 50, 53, 59 or 62.
            return voxel.block instanceof CriticalMaterials.MaterialBlock
                    && ("v2_alloy_frame".equals(((CriticalMaterials.MaterialBlock) voxel.block).materialId)
                        || "v2_service_hatch".equals(((CriticalMaterials.MaterialBlock) voxel.block).materialId)
                        || "v2_gt_hatch".equals(((CriticalMaterials.MaterialBlock) voxel.block).materialId))
                        || "v2_legacy_loom".equals(voxel.model) && voxel.y == V2_CONTROLLER_Y && voxel.z == 36 && (voxel.x == 50 || voxel.x == 53 || voxel.x == 59 || voxel.x == 62);
        } else {
            // V1 voxels qualify only as alloy_frame material blocks.
            return voxel.block instanceof CriticalMaterials.MaterialBlock && "alloy_frame".equals(((CriticalMaterials.MaterialBlock) voxel.block).materialId);
        }
    }

    /**
     * The v2_optional_work_port model qualifies on y 5, z 34, x 50..62, which is one level above
     * the paid row.
     */
    public static boolean isOptionalWorkPort(CriticalGeometry.Voxel voxel) {
        return isSupplyHullWorkPort(voxel) || isTerraceWorkPort(voxel)
            || "v2_optional_work_port".equals(voxel.model) && voxel.y == 5 && voxel.z == V2_MAIN_Z - 1 && voxel.x >= 50 && voxel.x <= 62;
    }

    /**
     * Reads the voxel's material field, not the block materialId that isHatchPosition checks.
     */
    public static boolean isTerraceSupply(CriticalGeometry.Voxel voxel) {
        return "supply_terrace".equals(voxel.group) && "v2_service_hatch".equals(voxel.material);
    }

    public static boolean isSupplyHullSupply(CriticalGeometry.Voxel voxel) {
        return "supply_hull_33".equals(voxel.group) && "v2_service_hatch".equals(voxel.material);
    }

    /**
     * Also true for every voxel in the machine_service_ports group, whatever its material.
     */
    public static boolean isSupplySupport(CriticalGeometry.Voxel voxel) {
        return isTerraceSupply(voxel) || isSupplyHullSupply(voxel) || "machine_service_ports".equals(voxel.group);
    }

    /**
     * Levels y 4, 5 and 6 have half-widths 6, 8 and 9 and first rows at z 31, 27 and 23. A port
     * lies in one of the three rows from there, at least 2 blocks from x 56: up to half - 1 away
     * on the middle row and half - 2 on the outer rows. Example: y 5, z 28 is row 1, so dx 2..7
     * qualify. Any other y sets half to -1 and never matches.
     */
    public static boolean isSupplyHullWorkPort(CriticalGeometry.Voxel voxel) {
        if (!"v2_optional_supply_hull_port".equals(voxel.model)) {
            return false;
        }
        int halfValue;
        switch (voxel.y) {
            case 4:
                halfValue = 6;
                break;
            case 5:
                halfValue = 8;
                break;
            case 6:
                halfValue = 9;
                break;
            default:
                halfValue = -1;
                break;
        }
        int half = halfValue;
        int loValue;
        switch (voxel.y) {
            case 4:
                loValue = V2_LOOM_Z - 4 - 12;
                break;
            case 5:
                loValue = V2_LOOM_Z - 8 - 12;
                break;
            case 6:
                loValue = V2_LOOM_Z - 12 - 12;
                break;
            default:
                loValue = -1;
                break;
        }
        int row = voxel.z - loValue;
        int dx = Math.abs(voxel.x - V2_CONTROLLER_X);
        return half > 0 && row >= 0 && row < 3 && dx >= 2 && dx <= half - 1 - (row == 1 ? 0 : 1);
    }

    /**
     * Only 2 to 4 blocks either side of x 56 qualify, and z steps back as y rises. dx / 4 is 1
     * only at dx 4, which moves that column one z lower. Example: at y 7, dx 4 needs z 27 while dx
     * 2 or 3 needs z 28. At y 5 all three need z 32.
     */
    public static boolean isTerraceWorkPort(CriticalGeometry.Voxel voxel) {
        if (!"v2_optional_terrace_work_port".equals(voxel.model)) {
            return false;
        }
        int dx = Math.abs(voxel.x - V2_CONTROLLER_X);
        if (dx >= 2 && dx <= 4) {
            int zValue;
            switch (voxel.y) {
                case 5:
                    zValue = 32;
                    break;
                case 6:
                    zValue = 31 - dx / 4;
                    break;
                case 7:
                    zValue = 28 - dx / 4;
                    break;
                case 8:
                    zValue = 26 - dx / 4;
                    break;
                case 9:
                    zValue = 23 - dx / 4;
                    break;
                default:
                    zValue = -1;
                    break;
            }
            return voxel.z == zValue;
        }
        return false;
    }

    /**
     * The paid row checked here is y 4, z 34, x 50..62.
     */
    public static boolean isPaidChamber(CriticalGeometry.Voxel voxel) {
        return isOptionalWorkPort(voxel) || !isLoom(voxel) && isHatchPosition(voxel) && paidRow(voxel);
    }

    /**
     * Checks coordinates only and ignores the model, so V1 voxels at these positions match too.
     */
    private static boolean paidRow(CriticalGeometry.Voxel voxel) {
        return voxel.y == V2_CONTROLLER_Y && voxel.z == V2_MAIN_Z - 1 && voxel.x >= 50 && voxel.x <= 62;
    }
}
