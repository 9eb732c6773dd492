// Stand-in for GregTech 5 (host, not served): an output transaction: stores are held until commit.
package gregtech.api.interfaces;

public interface IOutputTransaction {
    boolean hasAvailableSpace();

    void commit();

    /** A transaction that behaves differently while a recipe check only probes for room. */
    interface IRecipeCheckAware {
        void setRecipeCheck(boolean recipeCheck);
    }
}
