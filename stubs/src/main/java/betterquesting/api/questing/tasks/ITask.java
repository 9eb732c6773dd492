// Stand-in for BetterQuesting (host, not served): the quest database holds quests and their progress.
package betterquesting.api.questing.tasks;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.NBTTagCompound;

public interface ITask {
    void readProgressFromNBT(NBTTagCompound nbt, boolean merge);

    /** Writes the progress of the given users, or of all users when users is null. */
    NBTTagCompound writeProgressToNBT(NBTTagCompound nbt, List<UUID> users);
}
