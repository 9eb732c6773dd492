// Stand-in for GregTech 5 (host, not served): GT's further casing block (UEV to MAX machine casings at metas 10 to 14).
package gregtech.common.blocks;

public class BlockCasingsNH extends BlockCasingsAbstract {
    public BlockCasingsNH() {
        super(160);
    }
}
