// Stand-in for Applied Energistics 2 (host, not served): a list of AE stacks that merges equal kinds.
package appeng.util.item;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IItemList;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class ItemList<T extends IAEStack> implements IItemList<T> {
    private final List<T> stacks = new ArrayList<>();

    @Override public void add(T stack) {
        if (stack == null) return;
        T held = findPrecise(stack);
        if (held == null) stacks.add((T) stack.copy());
        else held.incStackSize(stack.getStackSize());
    }

    @Override public T findPrecise(T stack) {
        for (T held : stacks) if (held.isSameType(stack)) return held;
        return null;
    }

    @Override public boolean isEmpty() { return stacks.isEmpty(); }

    @Override public int size() { return stacks.size(); }

    // Every held stack is yielded, even one of size zero or less, unlike AE2, whose iterator skips
    // stacks that are not meaningful.
    @Override public Iterator<T> iterator() { return stacks.iterator(); }
}
