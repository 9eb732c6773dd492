/*
 * Builds a fixed, unmodifiable list of UI test tasks: one per machine ID, extra tasks for some
 * IDs, then the terminal catalog's tasks.
 */
package com.velvelia.gtsr.common.dimension.testlab;

import com.velvelia.gtsr.common.api.enums.MetaTileEntityID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TestLabUiProbes {

    private TestLabUiProbes() {}

    public static List<TestLabTask> tasks() {
        List<TestLabTask> tasks = new ArrayList<>();
        for (MetaTileEntityID id : MetaTileEntityID.values()) {
            tasks.add(new TestLabUiTask(id, false));
            // CRITICAL_ IDs other than the singularity compressor get a second task with the flag
            // set.
            if (id.name()
                .startsWith("CRITICAL_") && id != MetaTileEntityID.CRITICAL_SINGULARITY_COMPRESSOR) {
                tasks.add(new TestLabUiTask(id, true));
            }
        }
        TestLabUiTerminalCatalog.addTasks(tasks);
        return Collections.unmodifiableList(tasks);
    }
}
