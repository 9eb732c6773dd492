// Stand-in for Applied Energistics 2 (host, not served): a list of AE stacks that merges equal kinds.
package appeng.api.storage.data;

public interface IItemList<T extends IAEStack> extends Iterable<T> {
    /** Adds the stack, onto an equal kind when one is held. */
    void add(T stack);

    /** The held stack of the same kind, or null. */
    T findPrecise(T stack);

    boolean isEmpty();

    int size();
}
