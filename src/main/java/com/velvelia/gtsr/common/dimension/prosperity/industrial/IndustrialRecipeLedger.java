/*
 * Loads the industrial material list once from a JSON resource with Gson, and hands the same
 * read-only ledger to every caller. get is synchronized, so the first caller does the read and the
 * rest reuse the cached instance.
 */
package com.velvelia.gtsr.common.dimension.prosperity.industrial;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/** The industrial line's ledger, read once from the mod's resources. */
public final class IndustrialRecipeLedger {

    private static final String RESOURCE = "/assets/gtsr/prosperity/industrial_ledger.json";
    private static IndustrialRecipeLedger instance;

    public final List<MaterialDefinition> materials;

    private IndustrialRecipeLedger(List<MaterialDefinition> materials) {
        this.materials = Collections.unmodifiableList(materials);
    }

    public static synchronized IndustrialRecipeLedger get() {
        // If load throws, instance stays null and the next call tries the resource again.
        if (instance == null) instance = load();
        return instance;
    }

    private static IndustrialRecipeLedger load() {
        // The leading slash makes the path absolute on the classpath, not relative to this
        // package.
        try (InputStream stream = IndustrialRecipeLedger.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) throw new IllegalStateException("Missing industrial ledger " + RESOURCE);
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                // Gson fills Data's materials field from the JSON key of the same name, so
                // renaming the field changes what is read.
                Data data = new Gson().fromJson(reader, Data.class);
                return new IndustrialRecipeLedger(data.materials);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read industrial ledger " + RESOURCE, e);
        }
    }

    /**
     * One material of the line: phase is "dust", "gas" or "fluid"; introducedVersion 0 marks the
     * materials of the first release; temperatureK applies to fluids and gases.
     */
    public static final class MaterialDefinition {
        /**
         * Fields are filled by Gson from the JSON keys of the same names; nothing here checks
         * phase against the listed values or that ids are unique.
         */
        public String id;
        public String name;
        public String en;
        public String phase;
        public int introducedVersion;
        public int temperatureK;
    }

    private static final class Data {
        List<MaterialDefinition> materials;
    }
}
