// Stand-in for GregTech 5 (host, not served): recipe maps hold the recipes that are added.
package gregtech;

public final class GTMod {
    public static final GTProxy proxy = new GTProxy();

    private GTMod() {}

    public static final class GTProxy {
        private int neiCacheReloads;

        /** NEI's recipe cache is rebuilt from the maps; the stand-in counts the rebuilds. */
        public void reloadNEICache() { neiCacheReloads++; }

        public int neiCacheReloads() { return neiCacheReloads; }
    }
}
