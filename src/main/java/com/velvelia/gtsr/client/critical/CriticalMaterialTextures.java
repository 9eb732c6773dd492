/*
 * Builds, for each critical material, a client-side table of icons indexed by face, four-bit
 * connection mask and a variant made of an emission bit and a frozen bit. Block icon registration
 * calls register once per material; register registers the textures and keeps them in REGISTERED.
 * When a type 0 atlas finishes stitching, afterStitch resolves every catalog definition into a
 * table and publishes the whole map at once. Renderers call icon with a mask from worldMask. For
 * connected-texture materials, worldMask tests the four in-plane neighbours of a face for the same
 * non-animated material whose own copy of that face is still drawn. A register call made after a
 * completed stitch drops the earlier tables and registrations, so each registration round starts
 * empty.
 */
package com.velvelia.gtsr.client.critical;

import com.velvelia.gtsr.common.critical.CriticalLoomProxyVisibility;
import com.velvelia.gtsr.common.critical.CriticalMaterialDefinitions;
import com.velvelia.gtsr.common.critical.CriticalMaterials;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.util.IIcon;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.common.MinecraftForge;

/** Critical material icons resolved per face, connection mask and emission/frozen variant. */
@SideOnly(Side.CLIENT)
public final class CriticalMaterialTextures {
    /**
     * Indexed by side 0 to 5; each name gives the sign and axis of that face's outward normal,
     * matching the rows of NORMALS.
     */
    public static final String[] FACE_NAMES = { "ny", "py", "nz", "pz", "nx", "px" };
    public static final int[][] NORMALS = { { 0, -1, 0 }, { 0, 1, 0 },
            { 0, 0, -1 }, { 0, 0, 1 }, { -1, 0, 0 }, { 1, 0, 0 } };
    /**
     * U and V are each face's in-plane axes; worldMask turns mask bits into neighbour offsets
     * along them, so editing a row changes which neighbour each bit means on that face.
     */
    public static final int[][] U = { { 1, 0, 0 }, { 1, 0, 0 }, { -1, 0, 0 },
            { 1, 0, 0 }, { 0, 0, 1 }, { 0, 0, -1 } };
    public static final int[][] V = { { 0, 0, 1 }, { 0, 0, -1 }, { 0, 1, 0 },
            { 0, 1, 0 }, { 0, 1, 0 }, { 0, 1, 0 } };
    private static final Map<String, RegisteredMaterial> REGISTERED = new HashMap<String, RegisteredMaterial>();
    /**
     * Replaced as a whole, never mutated, and volatile so readers see either the empty map or a
     * complete unmodifiable table.
     */
    private static volatile Map<String, MaterialIcons> tables = Collections.emptyMap();
    private static boolean listening;
    /**
     * Set by afterStitch and consumed by the next register call, which treats it as the start of a
     * new registration round.
     */
    private static boolean stitchComplete;

    private CriticalMaterialTextures() {
    }

    static void listen() {
        // Prevents a second handler instance from being registered, which would make every stitch
        // event run twice.
        if (listening) return;
        listening = true;
        MinecraftForge.EVENT_BUS.register(new CriticalMaterialTextures());
    }

    @SubscribeEvent
    public void beforeStitch(TextureStitchEvent.Pre event) {
        // Only atlas type 0 affects the tables; stitches of other atlases return here without
        // touching them.
        if (event.map.func_130086_a() != 0) return;
        // Emptied before stitching so icon falls back to resolve rather than serving icons from
        // the atlas being rebuilt.
        tables = Collections.emptyMap();
    }

    @SubscribeEvent
    public void afterStitch(TextureStitchEvent.Post event) {
        if (event.map.func_130086_a() != 0) return;
        Map<String, MaterialIcons> next = new HashMap<String, MaterialIcons>();
        for (CriticalMaterialDefinitions.Definition definition
                : CriticalMaterialDefinitions.catalog().definitions().values())
            next.put(definition.id, resolve(definition));
        // Each alias maps to the very MaterialIcons object of the id it names, so aliases add no
        // extra resolution work.
        for (Map.Entry<String, String> alias : CriticalMaterialDefinitions.catalog()
                .aliases().entrySet()) next.put(alias.getKey(), next.get(alias.getValue()));
        tables = Collections.unmodifiableMap(next);
        stitchComplete = true;
    }

    public static void register(String alias, IIconRegister register) {
        if (stitchComplete) {
            tables = Collections.emptyMap();
            REGISTERED.clear();
            stitchComplete = false;
        }
        CriticalMaterialDefinitions.Definition definition
                = CriticalMaterialDefinitions.definition(alias);
        RegisteredMaterial material = new RegisteredMaterial();
        // Sprite definitions register four variants per pair. Plain ones use fixed gtsr:critical/
        // names with a __top texture, and emissive plain materials add an _emission texture, in
        // slot 1 of side only.
        if (definition.hasSprites()) {
            for (CriticalMaterialDefinitions.SpritePair pair : definition.sprites().values())
                material.register(pair, register);
            for (CriticalMaterialDefinitions.SpritePair pair : definition.ctmSprites().values())
                material.register(pair, register);
        } else {
            material.side[0] = register.func_94245_a(
                    "gtsr:critical/" + definition.id);
            material.top[0] = register.func_94245_a(
                    "gtsr:critical/" + definition.id + "__top");
            if (definition.emissive) material.side[1] = register.func_94245_a(
                    "gtsr:critical/" + definition.id + "_emission");
        }
        REGISTERED.put(definition.id, material);
    }

    /**
     * The variant slot is frozen*2 + emission, the same bit layout RegisteredMaterial.register
     * uses. The mask is cut to its low four bits, and side must be 0 to 5.
     */
    public static IIcon icon(String alias, int side, int mask,
            boolean emission, boolean frozen) {
        MaterialIcons icons = tables.get(alias);
        // A miss resolves on the fly without caching, so before the first stitch each call builds
        // a full 6×16 table.
        if (icons == null) icons = resolve(CriticalMaterialDefinitions.definition(alias));
        return icons.faces[side][mask & 15][(frozen ? 2 : 0) + (emission ? 1 : 0)];
    }

    /**
     * A material that was never registered yields an all-null table; any slot whose pair has no
     * registered icons also stays null.
     */
    private static MaterialIcons resolve(CriticalMaterialDefinitions.Definition definition) {
        MaterialIcons result = new MaterialIcons();
        RegisteredMaterial material = REGISTERED.get(definition.id);
        if (material == null) return result;
        for (int side = 0; side < 6; side++) {
            String face = FACE_NAMES[side];
            for (int mask = 0; mask < 16; mask++) {
                IIcon[] selected;
                // Connected-texture definitions pick the sprite by face group and by the mask
                // restricted to that face's allowed bits, so masks that differ only in disallowed
                // bits share an icon.
                if (definition.hasCtm())
                    selected = material.pairs.get(definition.ctmSprite(
                            definition.ctmFaceGroup(face),
                            mask & definition.ctmAllowedMask(face)));
                else if (definition.hasFaceSprites()) {
                    // Face-sprite definitions borrow a group sprite from another material, looked
                    // up under the v2_ prefix, and stay null if that material has no registration.
                    CriticalMaterialDefinitions.FaceSprite target
                            = definition.faceSprite(face);
                    CriticalMaterialDefinitions.Definition targetDefinition
                            = CriticalMaterialDefinitions.definition(
                                    "v2_" + target.material);
                    RegisteredMaterial targetMaterial
                            = REGISTERED.get(targetDefinition.id);
                    selected = targetMaterial == null ? null
                            : targetMaterial.pairs.get(
                                    targetDefinition.sprite(target.group));
                } else if (definition.hasSprites())
                    selected = material.pairs.get(
                            definition.sprite(side < 2 ? "top" : "side"));
                else selected = side < 2 ? material.top : material.side;
                if (selected != null) {
                    System.arraycopy(selected, 0, result.faces[side][mask], 0, 4);
                    // For plain and sprite-only definitions, the frozen slots get the unfrozen
                    // pair, so frozen rendering matches unfrozen.
                    if (!definition.hasCtm() && !definition.hasFaceSprites()) {
                        result.faces[side][mask][2] = selected[0];
                        result.faces[side][mask][3] = selected[1];
                    }
                }
            }
        }
        return result;
    }

    private static final class MaterialIcons {
        final IIcon[][][] faces = new IIcon[6][16][4];
    }

    private static final class RegisteredMaterial {
        final Map<CriticalMaterialDefinitions.SpritePair, IIcon[]> pairs
                = new IdentityHashMap<CriticalMaterialDefinitions.SpritePair, IIcon[]>();
        final IIcon[] side = new IIcon[4];
        final IIcon[] top = new IIcon[4];

        void register(CriticalMaterialDefinitions.SpritePair pair,
                IIconRegister register) {
            IIcon[] icons = new IIcon[4];
            // Bit 0 of variant selects emission and bit 1 selects frozen, so slot 3 is emissive
            // and frozen; a null name leaves that slot empty.
            for (int variant = 0; variant < 4; variant++) {
                String name = pair.texture((variant & 1) != 0,
                        (variant & 2) != 0);
                if (name != null) icons[variant] = register.func_94245_a(name);
            }
            pairs.put(pair, icons);
        }
    }

    /**
     * Returns 0, meaning no connections, for definitions without connected textures and for blocks
     * animated at this position.
     */
    public static int worldMask(IBlockAccess world, int x, int y, int z,
            CriticalMaterials.MaterialBlock material, int side) {
        WorldMaskContext context = staticContext(world, x, y, z, material);
        if (context == null || CriticalMaterials.isAnimatedAt(world, x, y, z))
            return 0;
        return worldMask(context, side);
    }

    static WorldMaskContext staticContext(IBlockAccess world, int x, int y, int z,
            CriticalMaterials.MaterialBlock material) {
        CriticalMaterialDefinitions.Definition definition
                = CriticalMaterialDefinitions.definition(material.materialId);
        return definition.hasCtm()
                ? new WorldMaskContext(world, x, y, z, material, definition) : null;
    }

    static int worldMask(WorldMaskContext context, int side) {
        if (context == null) return 0;
        int allowed = context.definition.ctmAllowedMask(FACE_NAMES[side]);
        int result = 0;
        // Bits 1 and 4 step along -V and +V, bits 2 and 8 along +U and -U. On side 1 this gives:
        // bit 1 to z+1 (neighbour 3), bit 2 to x+1 (5), bit 4 to z-1 (2), bit 8 to x-1 (4).
        for (int bit = 1; bit <= 8; bit <<= 1) {
            if ((allowed & bit) == 0) continue;
            int[] basis = bit == 1 || bit == 4 ? V[side] : U[side];
            int sign = bit == 1 || bit == 8 ? -1 : 1;
            int dx = basis[0] * sign;
            int dy = basis[1] * sign;
            int dz = basis[2] * sign;
            // Each offset has exactly one non-zero axis, which maps to a side index so
            // matchingNeighbor can cache the lookup per direction.
            int neighbor = dy < 0 ? 0 : dy > 0 ? 1 : dz < 0 ? 2 : dz > 0 ? 3
                    : dx < 0 ? 4 : 5;
            int nx = context.x + dx;
            int ny = context.y + dy;
            int nz = context.z + dz;
            CriticalMaterials.MaterialBlock next
                    = context.matchingNeighbor(neighbor, nx, ny, nz);
            if (next != null) {
                int[] normal = NORMALS[side];
                // A matching neighbour connects only if its own copy of this face is still drawn,
                // tested against the block in front of it along the face normal.
                if (next.func_149646_a(context.world, nx + normal[0],
                        ny + normal[1], nz + normal[2], side))
                    result |= bit;
            }
        }
        return result;
    }

    static final class WorldMaskContext {
        final IBlockAccess world;
        final World ownerWorld;
        final int x;
        final int y;
        final int z;
        final CriticalMaterials.MaterialBlock material;
        final CriticalMaterialDefinitions.Definition definition;
        final CriticalMaterials.MaterialBlock[] neighbors
                = new CriticalMaterials.MaterialBlock[6];
        /**
         * Bit i set means neighbour i was already read, so one context used across several faces
         * reads each neighbour block at most once, and null results stay cached too.
         */
        int checked;

        WorldMaskContext(IBlockAccess world, int x, int y, int z,
                CriticalMaterials.MaterialBlock material,
                CriticalMaterialDefinitions.Definition definition) {
            this.world = world;
            // A non-World block access falls back to the client's current world for the animation
            // check.
            this.ownerWorld = world instanceof World ? (World) world
                    : Minecraft.func_71410_x().field_71441_e;
            this.x = x;
            this.y = y;
            this.z = z;
            this.material = material;
            this.definition = definition;
        }

        CriticalMaterials.MaterialBlock matchingNeighbor(int index, int x, int y, int z) {
            int bit = 1 << index;
            if ((checked & bit) == 0) {
                checked |= bit;
                Block block = world.func_147439_a(x, y, z);
                if (block instanceof CriticalMaterials.MaterialBlock) {
                    CriticalMaterials.MaterialBlock next
                            = (CriticalMaterials.MaterialBlock) block;
                    // A neighbour connects only when it has the same materialId and is not
                    // animated at its position, given its metadata.
                    if (material.materialId.equals(next.materialId)
                            && !CriticalLoomProxyVisibility.animated(
                                    ownerWorld, x, y, z, next,
                                    world.func_72805_g(x, y, z)))
                        neighbors[index] = next;
                }
            }
            return neighbors[index];
        }
    }
}
