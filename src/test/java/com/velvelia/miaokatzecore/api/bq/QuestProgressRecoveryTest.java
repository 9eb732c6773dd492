package com.velvelia.miaokatzecore.api.bq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import betterquesting.api.utils.UuidConverter;
import betterquesting.handlers.SaveLoadHandler;
import betterquesting.questing.QuestDatabase;
import betterquesting.questing.QuestInstance;
import bq_standard.tasks.TaskCheckbox;

class QuestProgressRecoveryTest {
    private static final UUID QUEST = new UUID(1L, 2L), OTHER = new UUID(3L, 4L), LEGACY = UuidConverter.convertLegacyId(42);
    private static final String ALICE = "00000000-0000-0000-0000-00000000000a", BOB = "00000000-0000-0000-0000-00000000000b",
            CAROL = "00000000-0000-0000-0000-00000000000c";

    @TempDir
    Path world;

    /**
     * Builds one progress record: the quest id split into its two 64-bit halves, one completed
     * user, and task 0 completed by taskUser.
     */
    private static String entry(UUID quest, String completed, String taskUser) {
        return "{\"questIDHigh:4\":" + quest.getMostSignificantBits() + ",\"questIDLow:4\":" + quest.getLeastSignificantBits()
                + ",\"completed:9\":[{\"uuid:8\":\"" + completed + "\"}]"
                + ",\"tasks:9\":[{\"index:3\":0,\"completeUsers:9\":[\"" + taskUser + "\"]}]}";
    }

    private void write(String relative, String json) throws IOException {
        Path file = world.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void restoresOnlyTargetQuestsAndMarksTheirUsersDirty() throws IOException {
        QuestInstance quest = new QuestInstance();
        TaskCheckbox task = new TaskCheckbox();
        // Task 0 exists so the completeUsers list has a task to restore into.
        quest.getTasks().add(0, task);
        QuestDatabase.INSTANCE.add(QUEST, quest);
        QuestDatabase.INSTANCE.add(OTHER, new QuestInstance());
        QuestInstance legacy = new QuestInstance();
        // LEGACY is registered under the id UuidConverter derives from 42, which the legacy record
        // below uses.
        QuestDatabase.INSTANCE.add(LEGACY, legacy);

        // The legacy record names its quest by the old numeric questID.
        write("QuestProgress.json", "{\"questProgress:9\":[" + entry(QUEST, ALICE, BOB) + "," + entry(OTHER, BOB, BOB)
                + ",{\"questID:3\":42,\"completed:9\":[{\"uuid:8\":\"" + CAROL + "\"}]}]}");
        write("QuestProgress/extra.json", "{\"questProgress:9\":[" + entry(QUEST, ALICE, ALICE) + "]}");
        write("QuestProgress/notes.txt", "not json");
        // One malformed id keeps the whole file out.
        write("QuestProgress/bad.json", "{\"questProgress:9\":[{\"questIDHigh:4\":1.5,\"questIDLow:4\":2}]}");
        write("QuestProgress/missing.json", "{\"other:9\":[]}");

        // Only QUEST and LEGACY are targets; OTHER's record is read but not restored.
        QuestProgressRecovery.Summary summary = QuestProgressRecovery.restore(world.toFile(), Set.of(QUEST, LEGACY));

        // The main file and three .json files count; notes.txt is skipped.
        assertEquals(4, summary.scannedFiles());
        // The QUEST records in both files plus the legacy record match; OTHER is not a target.
        assertEquals(3, summary.matchedRecords());
        // bad.json fails for its fractional id, and missing.json for lacking questProgress.
        assertEquals(2, summary.parseFailures());
        // ALICE and BOB are restored on QUEST and CAROL on LEGACY; ALICE appears in two files but
        // counts once.
        assertEquals(3, summary.restoredUsers());
        assertTrue(SaveLoadHandler.INSTANCE.getDirtyPlayers()
                .containsAll(Set.of(UUID.fromString(ALICE), UUID.fromString(BOB), UUID.fromString(CAROL))));
        Set<UUID> legacyUsers = new HashSet<>();
        legacy.getUsersWithCompletionData(legacyUsers);
        // The legacy quest receives only CAROL.
        assertEquals(Set.of(UUID.fromString(CAROL)), legacyUsers);
    }

    @Test
    void emptyTargetsTouchNothing() throws IOException {
        write("QuestProgress.json", "broken");
        // With no targets the broken file is never read, so every count stays 0.
        QuestProgressRecovery.Summary summary = QuestProgressRecovery.restore(world.toFile(), Set.of());
        assertEquals("rebuilt=0, files=0, records=0, users=0, failures=0", summary.toString());
    }
}
