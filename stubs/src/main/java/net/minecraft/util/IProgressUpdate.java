// Stand-in for Minecraft progress reporting (host, not served): what a save reports its progress to; no member is called.
package net.minecraft.util;

public interface IProgressUpdate {
}
