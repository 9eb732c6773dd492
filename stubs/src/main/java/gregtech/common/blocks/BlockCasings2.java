// Stand-in for GregTech 5 (host, not served): GT's casing block 2 (texture indices 16 to 31).
package gregtech.common.blocks;

public class BlockCasings2 extends BlockCasingsAbstract {
    public BlockCasings2() {
        super(16);
    }
}
