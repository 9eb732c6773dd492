/*
 * Builds a bounded, comparable summary of item and fluid stacks for a GUI material preview, writes
 * it to and reads it from a packet buffer, and renders it as text lines. Capturing keeps at most
 * 64 rows, counts every skipped stack in omitted, and spends one shared NBT-text budget across all
 * rows. Write and read must handle the same fields in the same order, and the receiving side
 * checks the limits again. Each entry works out its display item or fluid lazily, the first time
 * its name is asked for.
 */
package com.velvelia.gtsr.common.gui;

import com.velvelia.gtsr.common.critical.CriticalEnergyPorts;

import gregtech.api.util.GTUtility;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.JsonToNBT;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.StatCollector;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

final class CriticalMaterialSnapshot {
    /**
     * LIMIT caps the row count, MAX_ID caps the length of an id, and MAX_TAG caps one tag's text.
     * TAG_BUDGET caps the total tag text of all rows and is enforced both when capturing and when
     * reading.
     */
    private static final int LIMIT = 64, MAX_ID = 256, MAX_TAG = 1024, TAG_BUDGET = 8192;
    private final List<Entry> entries;
    private final int omitted;
    private CriticalMaterialSnapshot(List<Entry> entries, int omitted) { this.entries = entries; this.omitted = omitted; }
    /**
     * Wraps plain fluid stacks as FluidAmount values and drops null and non-positive ones, so
     * merging and row limits are handled only by the other overload.
     */
    static CriticalMaterialSnapshot capture(ItemStack[] items, FluidStack[] fluids) {
        List<CriticalEnergyPorts.FluidAmount> values = new ArrayList<>();
        for (FluidStack fluid : fluids) if (fluid != null && fluid.amount > 0) values.add(new CriticalEnergyPorts.FluidAmount(fluid, BigInteger.valueOf(fluid.amount)));
        return capture(items, values);
    }
    /**
     * Items are listed before fluids, so once LIMIT is reached the fluids are the first to be
     * counted as omitted.
     */
    static CriticalMaterialSnapshot capture(ItemStack[] items, List<CriticalEnergyPorts.FluidAmount> fluids) {
        List<Entry> rows = new ArrayList<>(); int omitted = 0, tagBudget = TAG_BUDGET;
        for (ItemStack stack : items) {
            if (stack == null || stack.field_77994_a <= 0) continue;
            // After 64 rows exist, each further stack only raises omitted.
            if (rows.size() == LIMIT) { omitted++; continue; }
            String id = Item.field_150901_e.func_148750_c(stack.func_77973_b());
            if (id == null || id.length() > MAX_ID) { omitted++; continue; }
            // boundedTag returns "" when the tag does not fit, so the budget shrinks only by text
            // that is actually kept; for example, a 1000-character tag against 8192 leaves 7192.
            String tag = boundedTag(stack.func_77978_p(), tagBudget); tagBudget -= tag.length();
            // The last flag is set when func_77942_o reports a tag but no tag text was kept, so
            // name() can mark the row.
            rows.add(new Entry(false, id, stack.func_77960_j(), BigInteger.valueOf(stack.field_77994_a), tag, stack.func_77942_o() && tag.isEmpty()));
        }
        // Merge the amounts of identical fluids before listing them.
        Map<GTUtility.FluidId, CriticalEnergyPorts.FluidAmount> fluidTotals = new LinkedHashMap<>();
        for (CriticalEnergyPorts.FluidAmount entry : fluids) {
            GTUtility.FluidId id = GTUtility.FluidId.create(entry.fluid); CriticalEnergyPorts.FluidAmount previous = fluidTotals.get(id);
            fluidTotals.put(id, previous == null ? entry : new CriticalEnergyPorts.FluidAmount(entry.fluid, previous.amount.add(entry.amount)));
        }
        for (CriticalEnergyPorts.FluidAmount entry : fluidTotals.values()) {
            // A total of zero or below is dropped without being counted as omitted.
            if (entry.amount.signum() <= 0) continue;
            FluidStack fluid = entry.fluid;
            if (rows.size() == LIMIT) { omitted++; continue; }
            String name = fluid.getFluid().getName();
            if (name.length() > MAX_ID) { omitted++; continue; }
            String tag = boundedTag(fluid.tag, tagBudget); tagBudget -= tag.length();
            // Fluid rows always carry damage 0.
            rows.add(new Entry(true, name, 0, entry.amount, tag, fluid.tag != null && tag.isEmpty()));
        }
        return new CriticalMaterialSnapshot(rows, omitted);
    }
    /**
     * Writes the count and omitted, then six fields per row. The amount goes out as a decimal
     * string, which matches read with wideAmounts true.
     */
    void write(PacketBuffer buffer) throws IOException {
        buffer.func_150787_b(entries.size()); buffer.func_150787_b(omitted);
        for (Entry entry : entries) {
            buffer.writeBoolean(entry.fluid); buffer.func_150785_a(entry.id); buffer.writeInt(entry.damage);
            buffer.func_150785_a(entry.amount.toString()); buffer.func_150785_a(entry.tag); buffer.writeBoolean(entry.tagOmitted);
        }
    }
    static CriticalMaterialSnapshot read(PacketBuffer buffer) throws IOException { return read(buffer, true); }
    static CriticalMaterialSnapshot read(PacketBuffer buffer, boolean wideAmounts) throws IOException {
        // Rejects a negative count, a count above 64, or a negative omitted value before the list
        // is allocated.
        int count = buffer.func_150792_a(), omitted = buffer.func_150792_a(); if (count < 0 || count > LIMIT || omitted < 0) throw new IOException("Invalid material preview size");
        List<Entry> rows = new ArrayList<>(count); int bytes = 0;
        for (int i = 0; i < count; i++) {
            // Java evaluates constructor arguments left to right, so the fields are consumed in
            // the order write produced them.
            Entry row = new Entry(buffer.readBoolean(), buffer.func_150789_c(MAX_ID), buffer.readInt(), readAmount(buffer, wideAmounts), buffer.func_150789_c(MAX_TAG), buffer.readBoolean()); bytes += row.tag.length();
            // The receiver re-applies the total tag budget and rejects negative amounts.
            if (bytes > TAG_BUDGET) throw new IOException("Material preview NBT budget exceeded"); if (row.amount.signum() < 0) throw new IOException("Invalid material preview quantity"); rows.add(row);
        }
        return new CriticalMaterialSnapshot(rows, omitted);
    }
    /**
     * A failed parse is rethrown as IOException, so callers handle a single exception type.
     */
    private static BigInteger readAmount(PacketBuffer buffer, boolean wideAmounts) throws IOException {
        if (!wideAmounts) return BigInteger.valueOf(buffer.readInt()); // amount sent as a plain int
        try { return new BigInteger(buffer.func_150789_c(64)); } // amount sent as a decimal string
        catch (NumberFormatException invalid) { throw new IOException("Invalid material preview quantity", invalid); }
    }
    /**
     * Produces one "name × amount" line per row, with " mB" added for fluids, then a localized
     * omitted-count line. Calling name() triggers each entry's resolve.
     */
    String lines() {
        StringBuilder text = new StringBuilder();
        for (Entry entry : entries) text.append(text.length() > 0 ? "\n" : "").append(entry.name()).append(" \u00d7 ").append(entry.amount).append(entry.fluid ? " mB" : "");
        if (omitted > 0) text.append('\n').append(StatCollector.func_74837_a("gtsr.critical.ui.materials.omitted", omitted));
        return text.toString();
    }
    /**
     * Compares only omitted and the transmitted row fields; the lazily resolved display state is
     * ignored.
     */
    boolean same(CriticalMaterialSnapshot other) { return other != null && omitted == other.omitted && entries.equals(other.entries); }
    private static String boundedTag(NBTTagCompound compound, int remaining) {
        // The stored text is compound.toString(), which resolve later parses back with JsonToNBT.
        if (compound == null) return ""; String value = compound.toString(); if (value.length() > MAX_TAG || value.length() > remaining) return "";
        // Depth counts every '{' and '[' in the text, including any inside quoted values.
        int depth = 0; for (int i = 0; i < value.length(); i++) { char c = value.charAt(i); if (c == '{' || c == '[') { if (++depth > 16) return ""; } else if (c == '}' || c == ']') depth--; } return value; // drops tags that are too long or nested deeper than 16 levels
    }
    private static final class Entry {
        /**
         * resolved, unknown, displayItem and displayFluid are caches filled by resolve and are not
         * part of equals or hashCode.
         */
        private final boolean fluid, tagOmitted; private final String id, tag; private final int damage; private final BigInteger amount; private boolean resolved, unknown; private ItemStack displayItem; private FluidStack displayFluid;
        private Entry(boolean fluid, String id, int damage, BigInteger amount, String tag, boolean tagOmitted) { this.fluid = fluid; this.id = id; this.damage = damage; this.amount = amount; this.tag = tag; this.tagOmitted = tagOmitted; }
        /**
         * Runs once per entry. unknown is set when the tag was omitted at capture or its text
         * fails to parse. An id missing from the registry leaves the display object null.
         */
        private void resolve() {
            if (resolved) return; resolved = true; NBTTagCompound parsed = null; unknown = tagOmitted;
            if (!tag.isEmpty()) try { parsed = (NBTTagCompound) JsonToNBT.func_150315_a(tag); } catch (Exception invalid) { unknown = true; }
            if (fluid) { Fluid value = FluidRegistry.getFluid(id); displayFluid = value == null ? null : new FluidStack(value, 1); if (displayFluid != null) displayFluid.tag = parsed; }
            else { Item value = (Item) Item.field_150901_e.func_82594_a(id); displayItem = value == null ? null : new ItemStack(value, 1, damage); if (displayItem != null) displayItem.func_77982_d(parsed); }
        }
        /**
         * Falls back to the raw id when nothing was resolved; for example, an unknown id "foo"
         * with an omitted tag shows "foo [" followed by the localized nbt_omitted text and "]".
         */
        String name() { resolve(); String value = fluid ? displayFluid == null ? id : displayFluid.getLocalizedName() : displayItem == null ? id : displayItem.func_82833_r(); return unknown ? value + " [" + StatCollector.func_74838_a("gtsr.critical.ui.materials.nbt_omitted") + "]" : value; }
        @Override public boolean equals(Object value) { if (!(value instanceof Entry)) return false; Entry entry = (Entry) value; return fluid == entry.fluid && damage == entry.damage && amount.equals(entry.amount) && tagOmitted == entry.tagOmitted && id.equals(entry.id) && tag.equals(entry.tag); }
        @Override public int hashCode() { return Objects.hash(fluid, id, damage, amount, tag, tagOmitted); }
    }
}
