// Stand-in for GregTech 5 (host, not served): the materials and what GT generates for them.
package gregtech.api.enums;

/** The icon set a material's generated items are drawn with. */
public final class TextureSet {
    public static final TextureSet SET_DULL = new TextureSet("DULL");
    public static final TextureSet SET_ROUGH = new TextureSet("ROUGH");
    public static final TextureSet SET_METALLIC = new TextureSet("METALLIC");
    public static final TextureSet SET_SHINY = new TextureSet("SHINY");
    public static final TextureSet SET_FLUID = new TextureSet("FLUID");

    public final String mSetName;

    /**
     * No icons are held here, unlike GregTech's texture sets, which keep an icon for each prefix.
     */
    private TextureSet(String name) {
        mSetName = name;
    }
}
