// Stand-in for GregTech 5 (host, not served): GT's casing block 4 (texture indices 48 to 63).
package gregtech.common.blocks;

public class BlockCasings4 extends BlockCasingsAbstract {
    public BlockCasings4() {
        super(48);
    }
}
