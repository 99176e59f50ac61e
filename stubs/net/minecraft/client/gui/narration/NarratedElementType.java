// Stand-in for Minecraft 1.20.1's NarratedElementType: the narration slot kinds the mod uses.
package net.minecraft.client.gui.narration;

public enum NarratedElementType { TITLE }
