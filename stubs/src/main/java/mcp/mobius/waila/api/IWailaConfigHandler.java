// Stand-in for Waila (host, not served): the tooltip options.
package mcp.mobius.waila.api;

public interface IWailaConfigHandler {
    boolean getConfig(String key);
}
