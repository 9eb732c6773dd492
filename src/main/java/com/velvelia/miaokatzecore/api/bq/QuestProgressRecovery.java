/*
 * Restores saved quest progress for a set of quest UUIDs from the world's QuestProgress.json and
 * then from each .json file in its QuestProgress folder. Each file is parsed with Gson, its
 * quest-ID keys are checked, and it is converted to NBT. Only progress entries whose quest UUID is
 * in the target set are handed to QuestDatabase. For each matched quest, users are gathered from
 * its completion data and from four named task classes, and that set is finally passed to
 * SaveLoadHandler. One Summary is shared across all files and gathers counts and users, and a file
 * that fails is counted without stopping the run.
 */
package com.velvelia.miaokatzecore.api.bq;

import betterquesting.api.questing.IQuest;
import betterquesting.api.questing.tasks.ITask;
import betterquesting.api.utils.NBTConverter;
import betterquesting.api.utils.UuidConverter;
import betterquesting.api2.storage.DBEntry;
import betterquesting.handlers.SaveLoadHandler;
import betterquesting.questing.QuestDatabase;
import betterquesting.questing.QuestInstance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

public final class QuestProgressRecovery {
    private QuestProgressRecovery() {}

    /**
     * Returns a Summary whose rebuilt count is the size of the target set; with an empty set no
     * file is read and nothing is passed to SaveLoadHandler, so every other count stays zero.
     */
    public static Summary restore(File worldDir, Set<UUID> recreatedTargets) {
        Summary summary = new Summary(recreatedTargets.size());
        if (recreatedTargets.isEmpty()) return summary;
        // The top-level file is read first with merge false; the folder files follow with merge
        // true, in whatever order File.listFiles returns them.
        restoreFile(new File(worldDir, "QuestProgress.json"), recreatedTargets, false, summary);
        File[] entries = new File(worldDir, "QuestProgress").listFiles();
        // listFiles yields null when the folder is absent or is not a directory, and then only the
        // top-level file is used.
        if (entries != null) {
            for (File entry : entries) if (entry.getName().endsWith(".json")) restoreFile(entry, recreatedTargets, true, summary);
        }
        // Called once with every user gathered from all files, including users from files read
        // before a later file failed.
        SaveLoadHandler.INSTANCE.addDirtyPlayers(summary.users);
        return summary;
    }

    /**
     * Missing paths and directories are skipped without being counted; any other file counts as
     * scanned even if it then fails.
     */
    private static void restoreFile(File file, Set<UUID> targets, boolean merge, Summary summary) {
        if (!file.isFile()) return;
        summary.scannedFiles++;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8), 32768)) {
            JsonObject root = new JsonParser().parse(reader).getAsJsonObject();
            // Validation runs on the raw JSON before NBT conversion, so one malformed quest-ID key
            // anywhere in the tree rejects the whole file.
            validateIds(root);
            NBTTagCompound nbt = NBTConverter.JSONtoNBT_Object(root, new NBTTagCompound(), true);
            // A root without the expected questProgress entry throws, and the catch below records
            // it as a parse failure.
            if (!nbt.func_150297_b("questProgress", 9))
                throw new IllegalStateException("Missing BQ questProgress list");
            NBTTagList all = nbt.func_150295_c("questProgress", 10);
            NBTTagList filtered = new NBTTagList();
            Set<UUID> matchedQuests = new HashSet<>();
            // Entries are only collected here, and the database read comes after the loop, so one
            // entry with a bad identity throws before any entry of the same file is applied.
            for (int i = 0; i < all.func_74745_c(); i++) {
                NBTTagCompound entry = all.func_150305_b(i);
                UUID questId;
                // Either half being present selects the split-UUID form, and both halves must then
                // pass the check, so a file carrying only questIDHigh is rejected rather than
                // falling back to questID.
                if (entry.func_74764_b("questIDHigh") || entry.func_74764_b("questIDLow")) {
                    if (!entry.func_150297_b("questIDHigh", 4) || !entry.func_150297_b("questIDLow", 4))
                        throw new IllegalStateException("Invalid BQ progress identity");
                    questId = new UUID(entry.func_74763_f("questIDHigh"), entry.func_74763_f("questIDLow"));
                } else if (entry.func_150297_b("questID", 99)) {
                    questId = UuidConverter.convertLegacyId(entry.func_74762_e("questID"));
                } else throw new IllegalStateException("Missing BQ progress identity");
                if (targets.contains(questId)) {
                    filtered.func_74742_a(entry);
                    matchedQuests.add(questId);
                }
            }
            // Only the matched subset is passed, so progress for quests outside the target set is
            // left out; matchedRecords counts these entries with duplicates, while matchedQuests
            // holds each quest once.
            QuestDatabase.INSTANCE.readProgressFromNBT(filtered, merge);
            summary.matchedRecords += filtered.func_74745_c();
            for (UUID questId : matchedQuests) {
                IQuest quest = QuestDatabase.INSTANCE.get(questId);
                if (quest instanceof QuestInstance) collectUsers((QuestInstance) quest, summary.users);
            }
        } catch (Exception e) {
            summary.parseFailures++;
        }
    }

    /**
     * Walks every array element and object value recursively. A key equal to questIDHigh or
     * questIDLow, or starting with either name plus a colon, is accepted only in the exact form
     * with suffix :4 and a numeric value. For example "questIDLow:4": 12 passes, while
     * "questIDLow": 12, "questIDLow:3": 12 and "questIDLow:4": "12" all throw, and a key such as
     * questIDLowX is not matched.
     */
    private static void validateIds(JsonElement value) {
        if (value.isJsonArray()) {
            for (JsonElement child : value.getAsJsonArray()) validateIds(child);
            return;
        }
        if (!value.isJsonObject()) return;
        JsonObject object = value.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String key = entry.getKey();
            for (String field : new String[]{"questIDHigh", "questIDLow"}) {
                if (key.equals(field) || key.startsWith(field + ":")) {
                    if (!key.equals(field + ":4") || !entry.getValue().isJsonPrimitive() || !entry.getValue().getAsJsonPrimitive().isNumber())
                        throw new IllegalStateException("Invalid BQ UUID tag: " + key);
                    // longValueExact throws ArithmeticException for a fraction such as 1.5 or for
                    // a value past the long range such as 9223372036854775808.
                    new BigDecimal(entry.getValue().getAsString()).longValueExact();
                }
            }
            // Recursion goes into every value, checked keys included, so nested objects and arrays
            // are covered too.
            validateIds(entry.getValue());
        }
    }

    /**
     * Adds into the given set, so a user who appears in several quests or tasks is counted once.
     */
    private static void collectUsers(QuestInstance quest, Set<UUID> users) {
        quest.getUsersWithCompletionData(users);
        for (DBEntry<ITask> entry : quest.getTasks().getEntries()) {
            ITask task = entry.getValue();
            String type = task.getClass().getName();
            // Matching is by exact class name, so subclasses of these four classes and all other
            // task types are skipped.
            if (!type.equals("bq_standard.tasks.TaskCheckbox")
                && !type.equals("bq_standard.tasks.TaskRetrieval")
                && !type.equals("bq_standard.tasks.TaskCrafting")
                && !type.equals("bq_standard.tasks.TaskLocation")) continue;
            // Each task's progress is written to a fresh compound, and its completeUsers strings
            // and each userProgress element's uuid string are parsed as UUIDs; a malformed string
            // makes UUID.fromString throw, which fails the file in restoreFile.
            NBTTagCompound taskData = (NBTTagCompound) task.writeProgressToNBT(new NBTTagCompound(), null);
            NBTTagList completed = taskData.func_150295_c("completeUsers", 8);
            for (int i = 0; i < completed.func_74745_c(); i++) users.add(UUID.fromString(completed.func_150307_f(i)));
            NBTTagList partial = taskData.func_150295_c("userProgress", 10);
            for (int i = 0; i < partial.func_74745_c(); i++) users.add(UUID.fromString(partial.func_150305_b(i).func_74779_i("uuid")));
        }
    }

    /**
     * Counts for one restore call; only restoreFile changes the counters, and restoredUsers is the
     * number of distinct users, e.g. toString gives rebuilt=3, files=2, records=5, users=4,
     * failures=0.
     */
    public static final class Summary {
        public final int rebuiltQuests;
        private int scannedFiles, matchedRecords, parseFailures;
        private final Set<UUID> users = new HashSet<>();

        private Summary(int rebuiltQuests) { this.rebuiltQuests = rebuiltQuests; }
        public int scannedFiles() { return scannedFiles; }
        public int matchedRecords() { return matchedRecords; }
        public int parseFailures() { return parseFailures; }
        public int restoredUsers() { return users.size(); }
        @Override public String toString() {
            return "rebuilt=" + rebuiltQuests + ", files=" + scannedFiles
                + ", records=" + matchedRecords + ", users=" + restoredUsers()
                + ", failures=" + parseFailures;
        }
    }
}
