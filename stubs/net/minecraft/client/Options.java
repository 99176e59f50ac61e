// Stand-in for Minecraft 1.20.1's Options: the hide-GUI flag and the camera type.
package net.minecraft.client;

public class Options {
    public boolean f_92062_;
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType m_92176_() { return cameraType; }
    public void m_92157_(CameraType type) { cameraType = type; }
}
