/*
 * Packs a critical machine's construction state into one flat int array on the server and syncs it
 * to the client GUI through a ModularUI GenericSyncValue. The array holds a 23-slot header
 * followed by three ints per foundation chunk: x, z and completed cells. On the client the getter
 * yields an empty placeholder, while the server captures live state. The equality check compares
 * the whole array, so identical samples count as unchanged. The accessors also derive progress
 * fractions, active parts and recovery text keys from the raw slots.
 */
package com.velvelia.gtsr.common.gui;

import com.cleanroommc.modularui.value.sync.GenericSyncValue;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.velvelia.gtsr.common.critical.CriticalMachineState;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import net.minecraft.network.PacketBuffer;
import net.minecraft.world.ChunkCoordIntPair;

final class CriticalConstructionSnapshot {
    /**
     * Number of fixed slots (indices 0 to 22) before the chunk triples begin; chunkCount, read and
     * capture all derive the array length from it.
     */
    private static final int HEADER_SIZE = 23;

    private final int[] values;

    private CriticalConstructionSnapshot(int[] values) {
        this.values = values;
    }

    /**
     * Has no chunks, and active chunk and cell are -1 so that nothing reads as active. Every other
     * slot is 0, so status 0 makes showsFoundation true, and progress falls through to ratio(0,
     * 0), which is 0.
     */
    static CriticalConstructionSnapshot empty() {
        int[] values = new int[HEADER_SIZE];
        values[8] = -1;
        values[7] = -1;
        return new CriticalConstructionSnapshot(values);
    }

    static GenericSyncValue<CriticalConstructionSnapshot, ?> register(
        PanelSyncManager manager,
        CriticalMachineState state
    ) {
        GenericSyncValue<CriticalConstructionSnapshot, ?> sync = GenericSyncValue
            .builder(CriticalConstructionSnapshot.class)
            .getter(() -> manager.isClient() ? empty() : capture(state))
            .serializer((packet, sample) -> sample.write(packet))
            .deserializer(CriticalConstructionSnapshot::read)
            .equals((left, right) -> Arrays.equals(left.values, right.values))
            .copyImmutable()
            .build();
        manager.syncValue("critical.constructionView", sync);
        return sync;
    }

    static CriticalConstructionSnapshot capture(CriticalMachineState state) {
        List<ChunkCoordIntPair> chunks = state.getFoundationChunks();
        // The 4096 cap matches the limit that read enforces, so the server never builds a packet
        // the client would reject.
        if (chunks.size() > 4_096) {
            throw new IllegalStateException("Construction preview exceeds 4096 chunks");
        }
        int[] values = new int[HEADER_SIZE + chunks.size() * 3];
        values[0] = state.getFoundationPhase();
        values[1] = state.getFoundationCompletedCells();
        values[2] = state.getFoundationTotalCells();
        values[3] = state.getFoundationCellProgressTicks();
        values[4] = state.getFoundationCellDurationTicks();
        values[5] = state.getFoundationCuringRemainingTicks();
        values[6] = state.getFoundationCuringDurationTicks();
        values[7] = state.getFoundationActiveChunkIndex();
        values[8] = state.getFoundationActiveCellIndex();
        values[9] = state.getStage();
        values[10] = state.getJobProgress();
        values[11] = state.getJobTotal();
        values[12] = state.getStatusCode();
        values[13] = state.getConstructionElapsedTicks();
        values[14] = state.getConstructionDurationTicks();
        values[15] = state.isFoundationRequired() ? 1 : 0;
        // For status 2 the reason slot is replaced with 0 if geometry is validated and 4 if not;
        // for any other status it carries the state's reason code.
        values[16] = state.getStatusCode() == 2
            ? (state.isGeometryValidated() ? 0 : 4)
            : state.getReasonCode();
        values[17] = state.getTier().ordinal();
        values[18] = state.isConstructionEnabled() ? 1 : 0;
        values[19] = state.isFoundationCellFunded() ? 1 : 0;
        values[20] = state.isLoomJournalOwner() ? 1 : 0;
        values[21] = state.usesThreePartConstruction() ? 1 : 0;
        values[22] = state.getFoundationScheduleVersion();
        // Chunk i fills slots 23+3i to 25+3i; for example, chunk 2 uses slots 29, 30 and 31.
        for (int i = 0; i < chunks.size(); i++) {
            ChunkCoordIntPair chunk = chunks.get(i);
            values[HEADER_SIZE + i * 3] = chunk.field_77276_a;
            values[HEADER_SIZE + i * 3 + 1] = chunk.field_77275_b;
            values[HEADER_SIZE + i * 3 + 2] = state.getFoundationChunkCompletedCells(i);
        }
        return new CriticalConstructionSnapshot(values);
    }

    void write(PacketBuffer packet) {
        // Sends the chunk count as a varint, not the array length, and then every int in slot
        // order; read rebuilds the length as 23 + 3 * count.
        packet.func_150787_b(chunkCount());
        for (int value : values) {
            packet.writeInt(value);
        }
    }

    static CriticalConstructionSnapshot read(PacketBuffer packet) throws IOException {
        int count = packet.func_150792_a();
        // The count is checked before allocation, so a negative or oversized count fails with
        // IOException instead of a huge or negative array.
        if (count < 0 || count > 4_096) {
            throw new IOException("Invalid construction preview chunk count: " + count);
        }
        int[] values = new int[HEADER_SIZE + count * 3];
        for (int i = 0; i < values.length; i++) {
            values[i] = packet.readInt();
        }
        return new CriticalConstructionSnapshot(values);
    }

    boolean same(CriticalConstructionSnapshot other) {
        return other != null && Arrays.equals(values, other.values);
    }

    int phase() {
        return values[0];
    }

    int completedCells() {
        return values[1];
    }

    int totalCells() {
        return values[2];
    }

    int cellTicks() {
        return values[3];
    }

    int cellDuration() {
        return values[4];
    }

    int foundationScheduleVersion() {
        return values[22];
    }

    /**
     * For schedule version 6 the ticks are scaled by 16 and wrapped by the duration, so ticks 3
     * with duration 20 give 48 % 20 = 8. The long multiply avoids overflow, negative ticks clamp
     * to 0, and a duration of at least 1 avoids division by zero.
     */
    int displayCellTicks() {
        return foundationScheduleVersion() == 6
            ? (int) ((long) Math.max(0, cellTicks()) * 16L % Math.max(1, cellDuration()))
            : cellTicks();
    }

    int completedChunks() {
        int completed = 0;
        for (int i = 0; i < chunkCount(); i++) {
            // A chunk counts as done only when its clamped cell count reaches 16.
            if (chunkCells(i) == 16) {
                completed++;
            }
        }
        return completed;
    }

    int curingRemaining() {
        return values[5];
    }

    int curingDuration() {
        return values[6];
    }

    int activeChunk() {
        return values[7];
    }

    int activeCell() {
        return values[8];
    }

    int stage() {
        return values[9];
    }

    int placed() {
        return values[10];
    }

    int total() {
        return values[11];
    }

    int status() {
        return values[12];
    }

    int constructionTicks() {
        return values[13];
    }

    int constructionDuration() {
        return values[14];
    }

    boolean foundationRequired() {
        return values[15] != 0;
    }

    int reason() {
        return values[16];
    }

    int tier() {
        return values[17];
    }

    boolean enabled() {
        return values[18] != 0;
    }

    /**
     * Complete status returns its own key. If construction is disabled, cause 7 is forced and maps
     * to the generic construction key; otherwise the reason is appended, so reason 4 gives
     * "ui.recover.4".
     */
    String recoveryKey() {
        if (status() == 2) {
            return "ui.engineering.complete";
        }
        int cause = enabled() ? reason() : 7;
        return cause == 7 && status() != 2 ? "ui.recover.construction" : "ui.recover." + cause;
    }

    boolean cellFunded() {
        return values[19] != 0;
    }

    boolean loomOwner() {
        return values[20] != 0;
    }

    boolean threePartConstruction() {
        return values[21] != 0;
    }

    /**
     * Three-part machines treat stages 7 to 9 as the equipment stage, and others treat only stage
     * 5.
     */
    boolean equipmentStage() {
        return threePartConstruction()
            ? stage() >= 7 && stage() <= 9
            : stage() == 5;
    }

    double bodyProgress() {
        return partProgress(1);
    }

    /**
     * Status 0 gives 0, status 2 gives 1, and status 3 runs backward as 1 minus placed/total.
     * Otherwise a three-part machine maps part p to stages 1+3p to 3+3p; a machine without three
     * parts maps part 0 to stages 1 to 3 and part n to stage n+3 alone. For example, three-part,
     * part 1, stage 5, with 50 of 100 placed: ratio(5 - 4 + 0.5, 3) = 0.5.
     */
    double partProgress(int part) {
        if (status() == 0) {
            return 0.0D;
        }
        if (status() == 2) {
            return 1.0D;
        }
        double cursor = ratio(placed(), total());
        if (status() == 3) {
            return 1.0D - cursor;
        }
        int first = threePartConstruction()
            ? 1 + part * 3
            : part == 0 ? 1 : part + 3;
        int count = threePartConstruction() || part == 0 ? 3 : 1;
        return ratio(stage() - first + cursor, count);
    }

    /**
     * Returns -1 unless status is 1 or 4, the foundation view is not showing and stage is nonzero.
     * Three-part stage 7 gives (7-1)/3 = 2; otherwise stages 1 to 3 give part 0 and stage 5 gives
     * part 2.
     */
    int activePart() {
        if (status() != 1 && status() != 4 || showsFoundation() || stage() == 0) {
            return -1;
        }
        return threePartConstruction()
            ? (stage() - 1) / 3
            : stage() <= 3 ? 0 : stage() - 3;
    }

    /**
     * Only phase 4 reports remaining time, and it is clamped so overrun ticks never go negative.
     */
    int heatingRemaining() {
        return phase() == 4
            ? Math.max(0, constructionDuration() - constructionTicks())
            : 0;
    }

    int chunkCount() {
        return (values.length - HEADER_SIZE) / 3;
    }

    int chunkX(int index) {
        return values[HEADER_SIZE + index * 3];
    }

    int chunkZ(int index) {
        return values[HEADER_SIZE + index * 3 + 1];
    }

    /**
     * The cell count is clamped to 0 to 16, so out-of-range data cannot break completedChunks or
     * the drawing code.
     */
    int chunkCells(int index) {
        return Math.max(0, Math.min(16, values[HEADER_SIZE + index * 3 + 2]));
    }

    /**
     * True for status 0, or for status 1 when a foundation is required and the phase is 1, 2 or 4.
     */
    boolean showsFoundation() {
        return status() == 0
            || (status() == 1 && foundationRequired()
                && (phase() == 1 || phase() == 2 || phase() == 4));
    }

    /**
     * In phase 1, finished cells plus the current cell's fraction are divided by total cells: 3
     * done, 10 of 20 ticks and 8 total give 3.5/8 = 0.4375. Phase 2 counts down curing, and phase
     * 4 counts up elapsed time. Any other case uses placed/total.
     */
    double progress() {
        if (status() == 2) {
            return 1.0D;
        }
        if (showsFoundation()) {
            if (phase() == 1) {
                return ratio(
                    completedCells() + ratio(displayCellTicks(), cellDuration()),
                    totalCells()
                );
            }
            if (phase() == 2) {
                return 1.0D - ratio(curingRemaining(), curingDuration());
            }
            if (phase() == 4) {
                return ratio(constructionTicks(), constructionDuration());
            }
        }
        return ratio(placed(), total());
    }

    /**
     * A total of zero or less yields 0 rather than dividing, and the result is always clamped to
     * the range 0 to 1.
     */
    static double ratio(double value, double total) {
        return total <= 0.0D ? 0.0D : Math.max(0.0D, Math.min(1.0D, value / total));
    }
}
