// Stand-in for Minecraft 1.20.1's Registry: a type only (Forge's registries serve the entries).
package net.minecraft.core;

public interface Registry<T> {
}
