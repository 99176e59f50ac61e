// Stand-in for Minecraft 1.20.1's CameraType: the camera perspectives the mod switches between.
package net.minecraft.client;

public enum CameraType { FIRST_PERSON, THIRD_PERSON_FRONT }
