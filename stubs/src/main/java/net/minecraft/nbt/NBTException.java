// Stand-in for Minecraft NBT (host, not served): a tag text that does not read.
package net.minecraft.nbt;

public class NBTException extends Exception {
    public NBTException(String message) { super(message); }
}
