/*
 * Stores run reports as pretty-printed JSON in one gtsr-testlab directory and reads them back.
 * prepare serializes a report once into a PendingWrite, and save writes that same text to both
 * targets. Performance receipts go to a separate <runId>-performance.json file, which
 * machineBaseline skips when it searches earlier reports for the newest MACHINE run that contains
 * a task.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.WorldServer;

/// JSON persistence for run reports stored at `<runId>.json` and
/// `latest.json`; each file is written through a temporary file.
public final class TestLabState {
   /**
    * HTML escaping is disabled, so characters such as < and = appear literally in the files.
    */
   private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
   private final File directory;

   public TestLabState(WorldServer overworld) {
      this(new File(overworld.func_72860_G().func_75765_b(), "gtsr-testlab"));
   }

   TestLabState(File directory) {
      this.directory = directory;
   }

   public File reportFile(String runId) {
      return new File(this.directory, runId + ".json");
   }

   public TestLabReport readLatest() throws IOException {
      File latest = new File(this.directory, "latest.json");
      // Returns null when latest.json does not exist yet, for example before the first save.
      if (!latest.isFile()) return null;
      try (Reader reader = Files.newBufferedReader(latest.toPath(), StandardCharsets.UTF_8)) {
         return GSON.fromJson(reader, TestLabReport.class);
      }
   }

    /// Search persisted main reports for the newest machine report that
    /// contains the given task. Performance receipts are excluded by filename.
    static Map<String, Object> machineBaseline(WorldServer world, String taskId)
        throws IOException {
        TestLabState state = new TestLabState(world);
        // Scans main reports only. listFiles returns null when the directory is missing or
        // unreadable, and then found is false.
        File[] files = state.directory.listFiles((file, name) -> name.endsWith(".json")
            && !name.equals("latest.json") && !name.endsWith("-performance.json"));
        TestLabReport selected = null;
        TestLabReport.Entry selectedEntry = null;
        if (files != null) for (File file : files) {
            try (Reader reader = Files.newBufferedReader(file.toPath(),
                StandardCharsets.UTF_8)) {
                TestLabReport candidate = GSON.fromJson(reader, TestLabReport.class);
                if (candidate == null || !"MACHINE".equals(candidate.category)) continue;
                // Only a strictly newer report can replace the current pick, so among reports with
                // equal startedAt the first one listed wins. An older report is skipped before its
                // entries are read.
                if (selected != null && candidate.startedAt <= selected.startedAt) continue;
                // A newer MACHINE report that lacks the task keeps the earlier selection.
                for (TestLabReport.Entry entry : candidate.results) if (taskId.equals(entry.id)) {
                    selected = candidate;
                    selectedEntry = entry;
                    break;
                }
            }
        }
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        // found is always present; the other keys are added only when a matching entry exists.
        result.put("found", selectedEntry != null);
        if (selectedEntry != null) {
            result.put("runId", selected.runId);
            result.put("version", selected.gtsrVersion);
            result.put("reportPath", selected.reportPath);
            result.put("status", selectedEntry.status.name());
            result.put("detail", selectedEntry.detail);
            result.put("details", selectedEntry.details);
            result.put("originX", selectedEntry.originX);
            result.put("originY", selectedEntry.originY);
            result.put("originZ", selectedEntry.originZ);
        }
        return result;
    }

   /**
    * The flags record which target has been written. After a failed save, the same PendingWrite
    * can be saved again, and it rewrites only the file that has not been written.
    */
   static final class PendingWrite {
      final File reportFile;
      final File latestFile;
      final String json;
      boolean reportSaved;
      boolean latestSaved;

      PendingWrite(File report, File latest, String json) {
         this.reportFile = report;
         this.latestFile = latest;
         this.json = json;
      }
   }

   PendingWrite prepare(TestLabReport report) {
      long started = TestLabPerformance.begin();
      try {
         // Set before serializing so that the stored JSON names its own file.
         report.reportPath = this.reportFile(report.runId).getAbsolutePath();
         return new PendingWrite(this.reportFile(report.runId),
            new File(this.directory, "latest.json"), GSON.toJson(report));
      } finally {
         TestLabPerformance.end("report.serialize", started);
      }
   }

    String performanceReceiptPath(String runId) {
        return new File(this.directory, runId + "-performance.json").getAbsolutePath();
    }

    /// Writes the performance receipt separately from the main report.
    void savePerformance(TestLabReport report, Map<String, Object> performance)
        throws IOException {
        Map<String, Object> receipt = new LinkedHashMap<String, Object>();
        receipt.put("runId", report.runId);
        receipt.put("state", report.state);
        receipt.put("mainReportPath", report.reportPath);
        receipt.put("performance", performance);
        write(new File(this.performanceReceiptPath(report.runId)), GSON.toJson(receipt));
    }

   void save(PendingWrite pending) throws IOException {
      long started = TestLabPerformance.begin();
      try {
         Files.createDirectories(this.directory.toPath());
         // If the report write throws, latest.json is not attempted and both flags stay false.
         if (!pending.reportSaved) { write(pending.reportFile, pending.json); pending.reportSaved = true; }
         if (!pending.latestSaved) { write(pending.latestFile, pending.json); pending.latestSaved = true; }
      } finally {
         TestLabPerformance.end("report.writeBothTargets", started);
      }
   }

   private static void write(File target, String json) throws IOException {
      // The JSON is written in full to target.tmp and then moved over the target, replacing any
      // existing file.
      File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
      try (Writer writer = Files.newBufferedWriter(temporary.toPath(), StandardCharsets.UTF_8)) {
         writer.write(json);
      }
      Files.move(temporary.toPath(), target.toPath(),
         StandardCopyOption.REPLACE_EXISTING);
   }
}
