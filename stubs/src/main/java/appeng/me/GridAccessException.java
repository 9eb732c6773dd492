// Stand-in for Applied Energistics 2 (host, not served): thrown when a node is not on a powered grid.
package appeng.me;

public class GridAccessException extends Exception {
    public GridAccessException() {}
}
