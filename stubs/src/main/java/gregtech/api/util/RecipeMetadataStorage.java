// Stand-in for GregTech 5 (host, not served): recipe maps hold the recipes that are added.
package gregtech.api.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import gregtech.api.recipe.RecipeMetadataKey;

public final class RecipeMetadataStorage {
    private final Map<RecipeMetadataKey<?>, Object> entries = new LinkedHashMap<>();

    public <T> void store(RecipeMetadataKey<T> key, T value) { entries.put(key, value); }

    public Object getMetadata(RecipeMetadataKey<?> key) { return entries.get(key); }

    public Set<Map.Entry<RecipeMetadataKey<?>, Object>> getEntries() { return entries.entrySet(); }
}
