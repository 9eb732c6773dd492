// Stand-in for GregTech 5 (host, not served): the materials and what GT generates for them.
package gregtech.api.enums;

/** Marks on a material that GT's recipe generators read. */
public final class SubTag {
    public static final SubTag NO_SMELTING = new SubTag("NO_SMELTING");
    public static final SubTag NO_RECYCLING = new SubTag("NO_RECYCLING");
    public static final SubTag NO_RECYCLING_RECIPES = new SubTag("NO_RECYCLING_RECIPES");
    public static final SubTag TRANSPARENT = new SubTag("TRANSPARENT");
    /** Its pure dust gives iron in the electromagnetic separator. */
    public static final SubTag ELECTROMAGNETIC_SEPERATION_IRON = new SubTag("ELECTROMAGNETIC_SEPERATION_IRON");

    public final String mName;

    /**
     * Unlike GregTech's SubTag, a tag made here is not added to a shared list and carries no
     * numeric id.
     */
    private SubTag(String name) {
        mName = name;
    }

    @Override public String toString() { return mName; }
}
