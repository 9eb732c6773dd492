// Stand-in for Embeddium/Celeritas inside Angelica (host, not served): only what the project calls.
package org.embeddedt.embeddium.impl.render.chunk.data;

/** What a section build found out about its section (visibility, block entities). */
public class BuiltRenderSectionData {
}
