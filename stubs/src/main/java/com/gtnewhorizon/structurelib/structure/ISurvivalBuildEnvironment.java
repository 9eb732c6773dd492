// Stand-in for StructureLib (host, not served): what a survival build pays from and who it acts for.
package com.gtnewhorizon.structurelib.structure;

import net.minecraft.entity.player.EntityPlayer;

public interface ISurvivalBuildEnvironment {
    IItemSource getSource();

    EntityPlayer getActor();

    static ISurvivalBuildEnvironment create(IItemSource source, EntityPlayer actor) {
        return new ISurvivalBuildEnvironment() {
            @Override public IItemSource getSource() { return source; }

            @Override public EntityPlayer getActor() { return actor; }
        };
    }
}
