// Stand-in for StructureLib (host, not served): what a survival placement pays from and who it acts for.
package com.gtnewhorizon.structurelib.structure;

import java.util.function.Consumer;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.IChatComponent;

public interface AutoPlaceEnvironment {
    IItemSource getSource();

    EntityPlayer getActor();

    Consumer<IChatComponent> getChatter();

    static AutoPlaceEnvironment fromLegacy(IItemSource source, EntityPlayer actor, Consumer<IChatComponent> chatter) {
        return new AutoPlaceEnvironment() {
            @Override public IItemSource getSource() { return source; }

            @Override public EntityPlayer getActor() { return actor; }

            @Override public Consumer<IChatComponent> getChatter() { return chatter; }
        };
    }
}
