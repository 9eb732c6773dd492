// Stand-in for Minecraft Forge (host, not served): only what the project and the stand-in server call.
package net.minecraftforge.client.event;

import cpw.mods.fml.common.eventhandler.Event;

import java.util.ArrayList;

/** Posted around each HUD element the game draws; Pre may be canceled to skip the element. */
public class RenderGameOverlayEvent extends Event {
    public enum ElementType { ALL, HELMET, PORTAL, CROSSHAIRS, BOSSHEALTH, ARMOR, HEALTH, FOOD, AIR, HOTBAR, EXPERIENCE, TEXT, CHAT, DEBUG }

    public final float partialTicks;
    public final ElementType type;

    /**
     * Unlike Forge's event, this one carries no scaled resolution or mouse position, only the
     * partial tick and the element.
     */
    public RenderGameOverlayEvent(float partialTicks, ElementType type) {
        this.partialTicks = partialTicks;
        this.type = type;
    }

    public static class Pre extends RenderGameOverlayEvent {
        public Pre(RenderGameOverlayEvent parent, ElementType type) {
            super(parent.partialTicks, type);
        }
    }

    public static class Post extends RenderGameOverlayEvent {
        public Post(RenderGameOverlayEvent parent, ElementType type) {
            super(parent.partialTicks, type);
        }
    }

    /** The HUD's text lines, left and right columns, that handlers may add to. */
    public static class Text extends RenderGameOverlayEvent {
        public final ArrayList<String> left;
        public final ArrayList<String> right;

        public Text(RenderGameOverlayEvent parent, ArrayList<String> left, ArrayList<String> right) {
            super(parent.partialTicks, ElementType.TEXT);
            this.left = left;
            this.right = right;
        }
    }
}
