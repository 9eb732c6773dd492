// Stand-in for BetterQuesting (host, not served): the quest database holds quests and their progress.
package betterquesting.api2.storage;

public final class DBEntry<T> {
    private final int id;
    private final T value;

    public DBEntry(int id, T value) {
        this.id = id;
        this.value = value;
    }

    public int getID() { return id; }
    public T getValue() { return value; }
}
