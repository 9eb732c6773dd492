/*
 * Holds a run's metadata and per-task outcomes in public mutable fields, which TestLabState
 * serializes to and from JSON with Gson. Result is the value a task's tick returns, and Entry is
 * one row of results.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/// Mutable in-memory report schema.
public final class TestLabReport {
   /**
    * Schema marker that is written into every serialized report.
    */
   public final int schemaVersion = 1;
   public String gtsrVersion;
   public String gtVersion;
   public String fmlVersion;
   public String category;
   public String executionScope;
   public String runId;
   public String state;
   public String requested;
   public int dimension;
   public long startedAt;
   public long finishedAt;
   public String activeTask;
   public int activeTicks;
   public String activeDebug;
   public String reportPath;
   public Map<String, Object> performance;
    public String performanceReceiptPath;
   public final List<String> plannedTasks = new ArrayList<String>();
   public final List<Entry> results = new ArrayList<Entry>();

   public enum Status {
      PASS,
      FAIL,
      BLOCKED,
      UNSUPPORTED,
      SKIP;
   }

   public static final class Entry {
      public String id;
      public String name;
      public TestLabReport.Status status;
      public String detail;
      public String category;
      public Map<String, Object> details;
      public int elapsedTicks;
      public int originX;
      public int originY;
      public int originZ;
   }

   public static final class Result {
      public final TestLabReport.Status status;
      public final String detail;
      public final Map<String, Object> details;

      public Result(TestLabReport.Status status, String detail) {
         this(status, detail, Collections.<String, Object>emptyMap());
      }

      /**
       * status is required. A null detail becomes "", and a null details map becomes an empty map.
       * A given map is copied into a LinkedHashMap, so later edits to the caller's map do not
       * reach this Result and key order is kept.
       */
      public Result(TestLabReport.Status status, String detail, Map<String, Object> details) {
         if (status == null) throw new IllegalArgumentException("status");
         this.status = status;
         this.detail = detail == null ? "" : detail;
         this.details = details == null ? Collections.<String, Object>emptyMap()
            : new LinkedHashMap<String, Object>(details);
      }
   }
}
