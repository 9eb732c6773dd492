// Stand-in for GregTech 5 (host, not served): one texture layer of a machine side.
package gregtech.api.interfaces;

public interface ITexture {
}
