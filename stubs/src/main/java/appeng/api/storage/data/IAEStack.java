// Stand-in for Applied Energistics 2 (host, not served): a stack with a long size.
package appeng.api.storage.data;

public interface IAEStack<T extends IAEStack<T>> {
    long getStackSize();

    T setStackSize(long size);

    T copy();

    void incStackSize(long amount);

    void decStackSize(long amount);

    /** Same kind, size aside. */
    boolean isSameType(T other);

    /** How many of the stack make one unit that AE power is counted by. */
    int getAmountPerUnit();

    boolean isItem();

    boolean isFluid();
}
