// Stand-in for Applied Energistics 2 (host, not served): a storage call made by a machine.
package appeng.api.networking.security;

public class MachineSource extends BaseActionSource {
    public final IActionHost via;

    public MachineSource(IActionHost via) {
        this.via = via;
    }

    @Override public boolean isMachine() { return true; }
}
