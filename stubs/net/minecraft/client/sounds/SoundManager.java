// Stand-in for Minecraft 1.20.1's SoundManager: a silent type handed to widgets' playDownSound.
package net.minecraft.client.sounds;

public class SoundManager {}
