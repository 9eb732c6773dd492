// Stand-in for Applied Energistics 2 (host, not served): a network of grid nodes and its caches (storage, energy).
package appeng.api.networking;

public interface IGrid {
    <C> C getCache(Class<C> cacheType);
}
