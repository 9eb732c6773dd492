// Stand-in for bartworks (host, not served): the bartworks materials the project names.
package bartworks.system.material;

public final class WerkstoffLoader {
    public static final Werkstoff LiquidHelium = new Werkstoff("liquid_helium");

    private WerkstoffLoader() {}
}
