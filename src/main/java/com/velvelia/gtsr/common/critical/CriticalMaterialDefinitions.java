/*
 * Loads the material definitions from a classpath JSON resource on first use and answers lookups
 * by id or alias. fromJson accepts two layouts. The normalized layout (schemaVersion 2) has a
 * "definitions" object keyed by id and a separate "aliases" object. The flat legacy layout maps
 * each alias straight to a full definition body. Both are checked for conflicting duplicates,
 * dangling aliases and aliases that shadow another id before a Catalog is built. Catalog also
 * precomputes the flat legacy palette from the aliases. Definition parses each body's render
 * fields, sprite pairs, per-face sprites and connected-texture tables into read-only maps.
 */
package com.velvelia.gtsr.common.critical;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CriticalMaterialDefinitions {
  private CriticalMaterialDefinitions() {}

  private static final class Loaded {
    /**
     * Holder idiom: load() runs on the first catalog() call. If it throws, the exception escapes
     * the class initialiser, so the failure appears as an initialisation error rather than as the
     * original exception type.
     */
    private static final Catalog CATALOG = load();
  }

  public static Catalog catalog() {
    return Loaded.CATALOG;
  }

  public static Definition definition(final String aliasOrId) {
    return catalog().definition(aliasOrId);
  }

  public static String canonicalId(final String aliasOrId) {
    return definition(aliasOrId).id;
  }

  private static Catalog load() {
    final String path = "/assets/gtsr/critical/materials.json";
    // The leading slash resolves the path from the classpath root, not from this class's package.
    try (InputStream stream = CriticalMaterialDefinitions.class.getResourceAsStream(path)) {
      if (stream == null) {
        throw new IllegalStateException("Missing critical asset " + path);
      }
      return fromJson(new JsonParser()
          .parse(new InputStreamReader(stream, StandardCharsets.UTF_8))
          .getAsJsonObject());
    } catch (IOException ex) {
      throw new IllegalStateException("Cannot read critical asset " + path, ex);
    }
  }

  public static Catalog fromJson(final JsonObject source) {
    final Map<String, Definition> definitions = new LinkedHashMap<String, Definition>();
    final Map<String, String> aliases = new LinkedHashMap<String, String>();
    // The presence of schemaVersion selects the layout. Only version 2 is accepted, and any other
    // number throws.
    final boolean normalized = source.has("schemaVersion");
    if (normalized && source.get("schemaVersion").getAsInt() != 2) {
      throw new IllegalArgumentException("Unsupported critical material schema");
    }
    final JsonObject rows = normalized ? source.getAsJsonObject("definitions") : source;
    for (final Map.Entry<String, JsonElement> entry : rows.entrySet()) {
      final JsonObject value = entry.getValue().getAsJsonObject();
      final String id = value.get("id").getAsString();
      // In the normalized layout each definition key must equal its id, so keys cannot act as
      // aliases there.
      if (normalized && !id.equals(entry.getKey())) {
        throw new IllegalArgumentException("Critical material definition key differs from id: "
            + id);
      }
      // In the flat layout several keys can carry the same id. The first body is kept, and later
      // ones must be JSON-equal to it or the load fails.
      final Definition previous = definitions.get(id);
      if (previous == null) {
        definitions.put(id, new Definition(value));
      } else if (!previous.data.equals(value)) {
        throw new IllegalArgumentException("Conflicting critical material alias: " + entry.getKey());
      }
      // In the flat layout every key becomes an alias, including a key equal to its own id. This
      // is why definition() resolves flat ids through the alias map.
      if (!normalized) {
        aliases.put(entry.getKey(), id);
      }
    }
    if (normalized) {
      for (final Map.Entry<String, JsonElement> entry : source.getAsJsonObject("aliases")
          .entrySet()) {
        aliases.put(entry.getKey(), entry.getValue().getAsString());
      }
    }
    // Example: with definitions "a" and "b", the alias "a"→"b" is rejected as shadowing, "a"→"a"
    // passes, and "c"→"d" fails because "d" is not a definition.
    for (final Map.Entry<String, String> entry : aliases.entrySet()) {
      if (!definitions.containsKey(entry.getValue())) {
        throw new IllegalArgumentException("Unknown critical material target: " + entry.getKey());
      }
      if (definitions.containsKey(entry.getKey()) && !entry.getKey().equals(entry.getValue())) {
        throw new IllegalArgumentException("Critical material alias shadows identity: "
            + entry.getKey());
      }
    }
    return new Catalog(definitions, aliases);
  }

  public static JsonObject expandLegacyPalette(final JsonObject source) {
    // Flat input is returned as it is, without validation. Normalized input is validated and
    // expanded to the flat form, with one full property copy per alias key.
    return source.has("schemaVersion") ? fromJson(source).legacyPalette() : source;
  }

  private static JsonObject copy(final JsonObject source) {
    // Deep copy by serialising and parsing again, so later edits to the result do not reach the
    // source object.
    return new JsonParser().parse(source.toString()).getAsJsonObject();
  }

  public static final class Catalog {
    private final Map<String, Definition> definitions;
    private final Map<String, String> aliases;
    private final Map<String, JsonObject> legacyCanonical = new LinkedHashMap<String, JsonObject>();
    private final JsonObject legacyPalette = new JsonObject();

    /**
     * The maps are copied into insertion-ordered read-only maps. The legacy views are filled once
     * here, with a fresh property copy for each id and for each alias.
     */
    private Catalog(final Map<String, Definition> definitions, final Map<String, String> aliases) {
      this.definitions =
          Collections.unmodifiableMap(new LinkedHashMap<String, Definition>(definitions));
      this.aliases = Collections.unmodifiableMap(new LinkedHashMap<String, String>(aliases));
      for (final Definition definition : definitions.values()) {
        legacyCanonical.put(definition.id, definition.properties());
      }
      for (final Map.Entry<String, String> entry : aliases.entrySet()) {
        // The lookup reads the constructor argument. fromJson has already checked that every alias
        // target exists, so it is non-null for catalogs built there.
        legacyPalette.add(entry.getKey(), definitions.get(entry.getValue()).properties());
      }
    }

    public Map<String, Definition> definitions() {
      return this.definitions;
    }

    public Map<String, String> aliases() {
      return this.aliases;
    }

    public Definition definition(final String aliasOrId) {
      // An alias is resolved first. Any other name is tried directly as an id, and a name that
      // matches neither throws.
      final Definition result = this.definitions.get(this.aliases.getOrDefault(aliasOrId, aliasOrId));
      if (result == null) {
        throw new IllegalArgumentException("Unknown critical material: " + aliasOrId);
      }
      return result;
    }

    public JsonObject legacyPalette() {
      return this.legacyPalette;
    }

    /**
     * A name that is neither a palette key nor a resolvable id throws from definition().
     */
    public JsonObject legacyProperties(final String aliasOrId) {
      final JsonElement value = this.legacyPalette.get(aliasOrId);
      // Keys that are not palette aliases fall back to their canonical definition.
      return value == null ? this.legacyCanonical.get(definition(aliasOrId).id) : value.getAsJsonObject();
    }
  }

  public static final class Definition {
    public final String id;
    public final String alphaMode;
    public final boolean transparent;
    public final boolean animated;
    public final boolean emissive;
    public final double emissionStrength;
    public final int lightValue;
    public final int lightOpacity;
    public final int frameCount;
    public final int ticksPerFrame;
    public final List<String> tooltipKeys;
    private final JsonObject data;
    private final Map<String, SpritePair> sprites;
    private final Map<String, SpritePair> ctmSprites;
    private final Map<String, FaceSprite> faceSprites;
    private final Map<String, String> ctmFaceGroups;
    private final Map<String, Integer> ctmMasks;

    /**
     * id, alphaMode, animated and emissionStrength must be present, and the other scalar fields
     * have defaults. Any alphaMode other than "opaque" counts as transparent, and the lightOpacity
     * default depends on it: 0 when transparent, 255 when opaque. The body is kept as a deep copy
     * so properties() can hand out independent copies.
     */
    private Definition(final JsonObject source) {
      this.data = copy(source);
      this.id = source.get("id").getAsString();
      this.alphaMode = source.get("alphaMode").getAsString();
      this.transparent = !"opaque".equals(this.alphaMode);
      this.animated = source.get("animated").getAsBoolean();
      this.emissionStrength = source.get("emissionStrength").getAsDouble();
      this.emissive = this.emissionStrength > 0.0D;
      this.lightValue = integer(source, "lightValue", 0);
      this.lightOpacity = integer(source, "lightOpacity", this.transparent ? 0 : 255);
      this.frameCount = integer(source, "frameCount", 1);
      this.ticksPerFrame = integer(source, "ticksPerFrame", 8);
      // lightValue must lie in 0..15 inclusive. No other integer field is range-checked.
      if (this.lightValue < 0 || this.lightValue > 15) {
        throw new IllegalArgumentException("Invalid critical light level: " + this.id);
      }
      final List<String> keys = new ArrayList<String>();
      // Absent tooltipKeys gives an empty list, not null.
      if (source.has("tooltipKeys")) {
        for (final JsonElement key : source.getAsJsonArray("tooltipKeys")) {
          keys.add(key.getAsString());
        }
      }
      this.tooltipKeys = Collections.unmodifiableList(keys);
      final Map<String, SpritePair> sprites = new LinkedHashMap<String, SpritePair>();
      final Map<String, SpritePair> ctm = new LinkedHashMap<String, SpritePair>();
      final Map<String, FaceSprite> faces = new LinkedHashMap<String, FaceSprite>();
      final Map<String, String> lookup = new LinkedHashMap<String, String>();
      final Map<String, Integer> masks = new LinkedHashMap<String, Integer>();
      if (source.has("sprites")) {
        for (final Map.Entry<String, JsonElement> entry : source.getAsJsonObject("sprites")
            .entrySet()) {
          sprites.put(entry.getKey(), new SpritePair(entry.getValue().getAsJsonObject()));
        }
      }
      if (source.has("faceSprites")) {
        for (final Map.Entry<String, JsonElement> entry : source.getAsJsonObject("faceSprites")
            .entrySet()) {
          final JsonObject face = entry.getValue().getAsJsonObject();
          faces.put(entry.getKey(), new FaceSprite(
              face.get("material").getAsString(),
              face.get("group").getAsString()));
        }
      }
      // The "ctm" object must contain faceLookup, faceAllowedMask and sprites. Nested sprites are
      // flattened to "group:mask" keys: group "side" with mask key "5" is stored as "side:5",
      // which ctmSprite("side", 5) rebuilds. A JSON mask key such as "05" would never be found.
      if (source.has("ctm")) {
        final JsonObject root = source.getAsJsonObject("ctm");
        for (final Map.Entry<String, JsonElement> face : root.getAsJsonObject("faceLookup")
            .entrySet()) {
          lookup.put(face.getKey(), face.getValue().getAsString());
        }
        for (final Map.Entry<String, JsonElement> face : root.getAsJsonObject("faceAllowedMask")
            .entrySet()) {
          masks.put(face.getKey(), face.getValue().getAsInt());
        }
        for (final Map.Entry<String, JsonElement> group : root.getAsJsonObject("sprites")
            .entrySet()) {
          for (final Map.Entry<String, JsonElement> mask : group.getValue()
              .getAsJsonObject()
              .entrySet()) {
            ctm.put(
                group.getKey() + ':' + mask.getKey(),
                new SpritePair(mask.getValue().getAsJsonObject()));
          }
        }
      }
      this.sprites = Collections.unmodifiableMap(sprites);
      this.ctmSprites = Collections.unmodifiableMap(ctm);
      this.faceSprites = Collections.unmodifiableMap(faces);
      this.ctmFaceGroups = Collections.unmodifiableMap(lookup);
      this.ctmMasks = Collections.unmodifiableMap(masks);
    }

    public JsonObject properties() {
      return copy(this.data);
    }

    public boolean hasSprites() {
      return !this.sprites.isEmpty();
    }

    public boolean hasFaceSprites() {
      return !this.faceSprites.isEmpty();
    }

    /**
     * Depends only on faceLookup, so a definition with mask or sprite entries but an empty
     * faceLookup reports no CTM.
     */
    public boolean hasCtm() {
      return !this.ctmFaceGroups.isEmpty();
    }

    public Map<String, SpritePair> sprites() {
      return this.sprites;
    }

    public Map<String, SpritePair> ctmSprites() {
      return this.ctmSprites;
    }

    /**
     * Returns null for an unknown group. The same holds for ctmSprite, faceSprite and
     * ctmFaceGroup.
     */
    public SpritePair sprite(final String group) {
      return this.sprites.get(group);
    }

    public SpritePair ctmSprite(final String group, final int mask) {
      return this.ctmSprites.get(group + ':' + mask);
    }

    public FaceSprite faceSprite(final String face) {
      return this.faceSprites.get(face);
    }

    public String ctmFaceGroup(final String face) {
      return this.ctmFaceGroups.get(face);
    }

    public int ctmAllowedMask(final String face) {
      // A face with no allowed-mask entry gets 0.
      return this.ctmMasks.getOrDefault(face, 0);
    }
  }

  private static int integer(final JsonObject object, final String key, final int fallback) {
    return object.has(key) ? object.get(key).getAsInt() : fallback;
  }

  public static final class SpritePair {
    public final String albedo;
    public final String emission;
    public final String frozenAlbedo;
    public final String frozenEmission;

    /**
     * Each of the four texture fields may be absent or JSON null, and both cases are stored as
     * null.
     */
    private SpritePair(final JsonObject source) {
      this.albedo = string(source, "albedo");
      this.emission = string(source, "emission");
      this.frozenAlbedo = string(source, "frozenAlbedo");
      this.frozenEmission = string(source, "frozenEmission");
    }

    /**
     * Example: texture(true, false) gives emission and texture(false, true) gives frozenAlbedo.
     * The result is null when that field was not given.
     */
    public String texture(final boolean emissive, final boolean frozen) {
      return frozen
          ? (emissive ? this.frozenEmission : this.frozenAlbedo)
          : (emissive ? this.emission : this.albedo);
    }

    private static String string(final JsonObject source, final String key) {
      final JsonElement value = source.get(key);
      return value == null || value.isJsonNull() ? null : value.getAsString();
    }
  }

  /**
   * The material and group names are kept as written and are not resolved against the catalog
   * here.
   */
  public static final class FaceSprite {
    public final String material;
    public final String group;

    private FaceSprite(final String material, final String group) {
      this.material = material;
      this.group = group;
    }
  }
}
