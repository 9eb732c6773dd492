// Stand-in for the Minecraft client (host, not served): only what the project calls, SRG member names.
package net.minecraft.util;

/** A domain and a path; "minecraft" when no domain is given. */
public class ResourceLocation {
    private final String field_110626_a;
    private final String field_110625_b;

    public ResourceLocation(String domain, String path) {
        field_110626_a = domain;
        // A null or empty domain stays as given; Minecraft uses "minecraft" then.
        field_110625_b = path;
    }

    public ResourceLocation(String location) {
        int colon = location.indexOf(':');
        field_110626_a = colon < 0 ? "minecraft" : location.substring(0, colon);
        field_110625_b = colon < 0 ? location : location.substring(colon + 1);
    }

    public String func_110624_b() { return field_110626_a; }
    public String func_110623_a() { return field_110625_b; }

    @Override public boolean equals(Object other) {
        return other instanceof ResourceLocation && toString().equals(other.toString());
    }

    @Override public int hashCode() { return toString().hashCode(); }

    @Override public String toString() { return field_110626_a + ":" + field_110625_b; }
}
