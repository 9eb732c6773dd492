// Stand-in for Minecraft Forge (host, not served): posted on the Forge bus around each atlas stitch.
package net.minecraftforge.client.event;

import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.client.renderer.texture.TextureMap;

public class TextureStitchEvent extends Event {
    public final TextureMap map;

    public TextureStitchEvent(TextureMap map) { this.map = map; }

    /** Before the atlas's sprites are stitched. */
    public static class Pre extends TextureStitchEvent {
        public Pre(TextureMap map) { super(map); }
    }

    /** After the atlas's sprites are stitched. */
    public static class Post extends TextureStitchEvent {
        public Post(TextureMap map) { super(map); }
    }
}
