// Stand-in for GregTech 5 (host, not served): recipe maps hold the recipes that are added.
package gregtech.api.recipe;

public class RecipeMetadataKey<T> {
    private final Class<T> type;
    private final String identifier;

    public RecipeMetadataKey(Class<T> type, String identifier) {
        this.type = type;
        this.identifier = identifier;
    }

    public T cast(Object value) { return type.cast(value); }

    @Override public String toString() { return identifier; }
}
