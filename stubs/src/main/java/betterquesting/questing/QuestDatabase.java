// Stand-in for BetterQuesting (host, not served): the quest database holds quests and their progress.
package betterquesting.questing;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import betterquesting.api.questing.IQuest;
import betterquesting.api.utils.UuidConverter;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

public final class QuestDatabase {
    public static final QuestDatabase INSTANCE = new QuestDatabase();

    private final Map<UUID, IQuest> quests = new LinkedHashMap<>();

    public IQuest get(UUID id) { return quests.get(id); }

    public void add(UUID id, IQuest quest) { quests.put(id, quest); }

    /** Hands each entry, keyed by questIDHigh/questIDLow or a legacy numeric questID, to the quest it names. */
    public void readProgressFromNBT(NBTTagList progress, boolean merge) {
        for (int i = 0; i < progress.func_74745_c(); i++) {
            NBTTagCompound entry = progress.func_150305_b(i);
            IQuest quest = quests.get(questId(entry));
            if (quest instanceof QuestInstance) ((QuestInstance) quest).readProgressFromNBT(entry, merge);
        }
    }

    /** The quest id an entry names: its questIDHigh/questIDLow pair, else its legacy numeric questID, else none. */
    private static UUID questId(NBTTagCompound entry) {
        if (entry.func_150297_b("questIDHigh", 99) && entry.func_150297_b("questIDLow", 99)) {
            return new UUID(entry.func_74763_f("questIDHigh"), entry.func_74763_f("questIDLow"));
        }
        return entry.func_150297_b("questID", 99) ? UuidConverter.convertLegacyId(entry.func_74762_e("questID")) : null;
    }
}
