// Stand-in for the Minecraft client's sounds (host, not served): a sound ticked while it plays, until done; SRG member names.
package net.minecraft.client.audio;

public interface ITickableSound extends ISound {
    /** The tick (the host's IUpdatePlayerListBox). */
    void func_73660_a();

    boolean func_147667_k();
}
