// Stand-in for Minecraft entities (host, not served): living entities with health, potion effects and attributes; SRG member names.
package net.minecraft.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.entity.ai.attributes.BaseAttributeMap;
import net.minecraft.entity.ai.attributes.IAttribute;
import net.minecraft.entity.ai.attributes.IAttributeInstance;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;

public abstract class EntityLivingBase extends Entity {
    private BaseAttributeMap field_110155_d;
    private final Map<Integer, PotionEffect> field_70713_bf = new LinkedHashMap<>();
    public int field_70737_aN;
    public int field_70725_aQ;
    public float field_70761_aq;
    public float field_70760_ar;
    public float field_70759_as;
    public float field_70758_at;
    protected EntityPlayer field_70717_bb;
    protected int field_70718_bc;
    protected boolean field_70729_aU;
    protected float field_110153_bc;
    private EntityLivingBase field_70755_b;
    private int field_70756_c;
    private final java.util.Random field_70146_Z = new java.util.Random();

    public EntityLivingBase(World world) {
        super(world);
        func_110147_ax();
        func_70606_j(func_110138_aP());
    }

    @Override
    protected void func_70088_a() {
        // Only slot 6 is declared here; the host's also declares 7, 8 and 9.
        field_70180_af.func_75682_a(6, Float.valueOf(1.0F));
    }

    /** Registers the attributes every living entity has; subclasses add theirs. */
    protected void func_110147_ax() {
        func_110140_aT().func_111150_b(SharedMonsterAttributes.field_111267_a);
        func_110140_aT().func_111150_b(SharedMonsterAttributes.field_111266_c);
        func_110140_aT().func_111150_b(SharedMonsterAttributes.field_111263_d);
    }

    public BaseAttributeMap func_110140_aT() {
        if (field_110155_d == null) field_110155_d = new BaseAttributeMap();
        return field_110155_d;
    }

    public IAttributeInstance func_110148_a(IAttribute attribute) { return func_110140_aT().func_111151_a(attribute); }

    public float func_110143_aJ() { return field_70180_af.func_111145_d(6); }

    public void func_70606_j(float health) { field_70180_af.func_75692_b(6, Math.max(0.0F, Math.min(health, func_110138_aP()))); }

    public final float func_110138_aP() { return (float) func_110148_a(SharedMonsterAttributes.field_111267_a).func_111126_e(); }

    @Override
    public boolean func_70089_S() { return !field_70128_L && func_110143_aJ() > 0.0F; }

    public void func_70690_d(PotionEffect effect) {
        // The host's isPotionApplicable check is skipped, as are its hooks for new, changed and
        // ending effects.
        PotionEffect current = field_70713_bf.get(effect.func_76456_a());
        if (current == null) field_70713_bf.put(effect.func_76456_a(), new PotionEffect(effect));
        else current.func_76452_a(effect);
    }

    /**
     * Takes damage unless still invulnerable from a recent hit (then only the excess over the last
     * hit counts); a player attacker is remembered for 100 ticks. Dies at zero health.
     */
    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        if (field_70170_p != null && field_70170_p.field_72995_K) return false;
        if (field_70128_L || func_110143_aJ() <= 0.0F) return false;
        float dealt = amount;
        // The host's window is also 10 ticks, but there armor, potions and absorption reduce the
        // damage, and a hit by an entity knocks back and plays the hurt sound; none of that
        // happens here.
        if (field_70172_ad > 10) {
            if (amount <= field_110153_bc) return false;
            dealt = amount - field_110153_bc;
            field_110153_bc = amount;
        } else {
            field_110153_bc = amount;
            field_70172_ad = 20;
            field_70737_aN = 10;
        }
        Entity attacker = source.func_76346_g();
        if (attacker instanceof EntityLivingBase) func_70604_c((EntityLivingBase) attacker);
        if (attacker instanceof EntityPlayer) {
            field_70718_bc = 100;
            field_70717_bb = (EntityPlayer) attacker;
        }
        func_70606_j(func_110143_aJ() - dealt);
        if (func_110143_aJ() <= 0.0F) func_70645_a(source);
        return true;
    }

    /** A melee hit on the target; plain living entities deal none. */
    public boolean func_70652_k(Entity target) { return false; }

    public java.util.Random func_70681_au() { return field_70146_Z; }

    /** Who last hurt this entity (forgotten after 100 ticks). */
    public EntityLivingBase func_70643_av() { return field_70755_b; }

    public int func_142015_aE() { return field_70756_c; }

    public void func_70604_c(EntityLivingBase attacker) {
        field_70755_b = attacker;
        field_70756_c = field_70173_aa;
    }

    /**
     * This only marks the entity dead; the host also fires Forge's death event, drops loot and
     * signals clients.
     */
    public void func_70645_a(DamageSource source) { field_70729_aU = true; }

    /** Death ticks: removed after 20. */
    protected void func_70609_aI() {
        if (++field_70725_aQ == 20) func_70106_y();
    }

    protected int func_70693_a(EntityPlayer player) { return 0; }

    public ItemStack func_70694_bm() { return null; }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        field_70760_ar = field_70761_aq;
        field_70758_at = field_70759_as;
        if (field_70172_ad > 0) field_70172_ad--;
        if (field_70737_aN > 0) field_70737_aN--;
        if (field_70718_bc > 0 && --field_70718_bc == 0) field_70717_bb = null;
        if (field_70755_b != null && (!field_70755_b.func_70089_S() || field_70173_aa - field_70756_c > 100)) func_70604_c(null);
        for (PotionEffect effect : field_70713_bf.values().toArray(new PotionEffect[0])) {
            if (!effect.func_76455_a(this)) field_70713_bf.remove(effect.func_76456_a());
        }
        if (func_110143_aJ() <= 0.0F) func_70609_aI();
    }

    @Override
    public void func_70014_b(NBTTagCompound tag) {
        // Only health is saved here; the host also saves hurt and death times, absorption,
        // attributes and effects.
        tag.func_74776_a("HealF", func_110143_aJ());
    }

    @Override
    public void func_70037_a(NBTTagCompound tag) {
        if (tag.func_74764_b("HealF")) func_70606_j(tag.func_74760_g("HealF"));
    }

    /** Moves the entity; the host also tells its client (setPositionAndUpdate). */
    public void func_70634_a(double x, double y, double z) { func_70107_b(x, y, z); }
}
