// Stand-in for GregTech 5 (host, not served): GT's casing block 1 (texture indices 0 to 15).
package gregtech.common.blocks;

public class BlockCasings1 extends BlockCasingsAbstract {
    public BlockCasings1() {
        super(0);
    }
}
