// Stand-in for Embeddium/Celeritas inside Angelica (host, not served): only what the project calls.
package org.embeddedt.embeddium.impl.gl.device;

public interface CommandList {
}
