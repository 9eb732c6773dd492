// Stand-in for Minecraft mob AI (host, not served): a mob's AI tasks by priority; SRG member names.
package net.minecraft.entity.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * Each update, running tasks that may not continue stop, and idle tasks start when they want to
 * and no running task of equal or higher priority (lower number) shares their mutex bits, or a
 * running lower-priority task that shares them can be interrupted; then running tasks update.
 */
public class EntityAITasks {
    private static final class Entry {
        final int priority;
        final EntityAIBase action;

        Entry(int priority, EntityAIBase action) {
            this.priority = priority;
            this.action = action;
        }
    }

    private final List<Entry> field_75782_a = new ArrayList<>();
    private final List<Entry> field_75780_b = new ArrayList<>();

    public void func_75776_a(int priority, EntityAIBase task) { field_75782_a.add(new Entry(priority, task)); }

    /**
     * Minecraft makes this pass only every third call and otherwise just asks running tasks to
     * continue.
     */
    public void func_75774_a() {
        for (Entry entry : field_75782_a) {
            boolean running = field_75780_b.contains(entry);
            if (running) {
                if (canUse(entry) && entry.action.func_75253_b()) continue;
                entry.action.func_75251_c();
                field_75780_b.remove(entry);
            } else if (canUse(entry) && entry.action.func_75250_a()) {
                // Minecraft stops an interrupted task only when a later check of it fails; here it
                // stops at once.
                for (Entry other : new ArrayList<>(field_75780_b)) {
                    if ((other.action.func_75247_h() & entry.action.func_75247_h()) != 0) {
                        other.action.func_75251_c();
                        field_75780_b.remove(other);
                    }
                }
                entry.action.func_75249_e();
                field_75780_b.add(entry);
            }
        }
        for (Entry entry : new ArrayList<>(field_75780_b)) entry.action.func_75246_d();
    }

    private boolean canUse(Entry entry) {
        for (Entry other : field_75780_b) {
            if (other == entry || (other.action.func_75247_h() & entry.action.func_75247_h()) == 0) continue;
            if (entry.priority >= other.priority || !other.action.func_75252_g()) return false;
        }
        return true;
    }
}
