// Stand-in for Forge's EventPriority: listeners run in declaration order, HIGHEST first.
package net.minecraftforge.eventbus.api;

public enum EventPriority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
