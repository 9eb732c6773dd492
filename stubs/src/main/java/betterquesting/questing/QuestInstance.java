// Stand-in for BetterQuesting (host, not served): the quest database holds quests and their progress.
package betterquesting.questing;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import betterquesting.api.questing.IQuest;
import betterquesting.api.questing.tasks.ITask;
import betterquesting.questing.tasks.TaskStorage;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

public class QuestInstance implements IQuest {
    private final TaskStorage tasks = new TaskStorage();
    private final Set<UUID> completions = new LinkedHashSet<>();

    public TaskStorage getTasks() { return tasks; }

    /** Adds each user that has completion data for this quest to users. */
    public void getUsersWithCompletionData(Set<UUID> users) { users.addAll(completions); }

    /** Reads "completed" (compounds with "uuid") and "tasks" (compounds with "index") progress. */
    public void readProgressFromNBT(NBTTagCompound nbt, boolean merge) {
        if (!merge) completions.clear();
        NBTTagList completed = nbt.func_150295_c("completed", 10);
        for (int i = 0; i < completed.func_74745_c(); i++) completions.add(UUID.fromString(completed.func_150305_b(i).func_74779_i("uuid")));
        NBTTagList taskProgress = nbt.func_150295_c("tasks", 10);
        for (int i = 0; i < taskProgress.func_74745_c(); i++) {
            NBTTagCompound entry = taskProgress.func_150305_b(i);
            ITask task = tasks.getValue(entry.func_74762_e("index"));
            if (task != null) task.readProgressFromNBT(entry, merge);
        }
    }
}
