// Stand-in for Minecraft 1.20.1's TooltipFlag: a type only.
package net.minecraft.world.item;

public interface TooltipFlag {
}
