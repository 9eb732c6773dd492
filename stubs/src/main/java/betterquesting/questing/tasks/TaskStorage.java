// Stand-in for BetterQuesting (host, not served): the quest database holds quests and their progress.
package betterquesting.questing.tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import betterquesting.api.questing.tasks.ITask;
import betterquesting.api2.storage.DBEntry;

public final class TaskStorage {
    private final List<DBEntry<ITask>> entries = new ArrayList<>();

    public DBEntry<ITask> add(int id, ITask task) {
        DBEntry<ITask> entry = new DBEntry<>(id, task);
        entries.add(entry);
        return entry;
    }

    public ITask getValue(int id) {
        for (DBEntry<ITask> entry : entries) if (entry.getID() == id) return entry.getValue();
        return null;
    }

    public List<DBEntry<ITask>> getEntries() { return Collections.unmodifiableList(entries); }
}
