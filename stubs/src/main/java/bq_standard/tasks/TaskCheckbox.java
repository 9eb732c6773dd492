// Stand-in for the bq_standard add-on (host, not served): a checkbox task keeping per-user progress.
package bq_standard.tasks;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import betterquesting.api.questing.tasks.ITask;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;

public class TaskCheckbox implements ITask {
    private final Set<UUID> completeUsers = new LinkedHashSet<>();

    @Override
    public void readProgressFromNBT(NBTTagCompound nbt, boolean merge) {
        if (!merge) completeUsers.clear();
        NBTTagList users = nbt.func_150295_c("completeUsers", 8);
        for (int i = 0; i < users.func_74745_c(); i++) completeUsers.add(UUID.fromString(users.func_150307_f(i)));
    }

    @Override
    public NBTTagCompound writeProgressToNBT(NBTTagCompound nbt, List<UUID> users) {
        NBTTagList list = new NBTTagList();
        for (UUID user : completeUsers) if (users == null || users.contains(user)) list.func_74742_a(new NBTTagString(user.toString()));
        nbt.func_74782_a("completeUsers", list);
        return nbt;
    }
}
