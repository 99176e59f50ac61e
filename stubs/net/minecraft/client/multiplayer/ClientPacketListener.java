// Stand-in for Minecraft 1.20.1's ClientPacketListener: the client's connection object, one per login (compared by identity).
package net.minecraft.client.multiplayer;

public class ClientPacketListener {}
