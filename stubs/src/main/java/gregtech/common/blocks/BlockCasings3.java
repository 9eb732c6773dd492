// Stand-in for GregTech 5 (host, not served): GT's casing block 3 (texture indices 32 to 47; the bronze and steel fireboxes are metas 13 and 14).
package gregtech.common.blocks;

public class BlockCasings3 extends BlockCasingsAbstract {
    public BlockCasings3() {
        super(32);
    }
}
