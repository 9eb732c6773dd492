// Stand-in for NotEnoughItems (host, not served): only what the project and the stand-in client start call.
package codechicken.nei.event;

import cpw.mods.fml.common.eventhandler.Event;

/** Posted on the Forge bus once NEI has loaded its configs. */
public class NEIConfigsLoadedEvent extends Event {
}
