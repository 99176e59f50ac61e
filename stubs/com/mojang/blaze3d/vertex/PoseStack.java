// Stand-in for Minecraft 1.20.1's PoseStack: a stack of 2D translate+scale poses (no rotation) that GuiGraphics applies to recorded positions.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;

public class PoseStack {
    private final ArrayDeque<double[]> stack = new ArrayDeque<>();
    private double[] pose = {0, 0, 1, 1}; // translateX, translateY, scaleX, scaleY

    public void m_85836_() { stack.push(pose.clone()); }
    public void m_85849_() { pose = stack.pop(); }
    public void m_85837_(double x, double y, double z) { pose[0] += x * pose[2]; pose[1] += y * pose[3]; }
    public void m_85841_(float x, float y, float z) { pose[2] *= x; pose[3] *= y; }

    /** Stand-in hook: maps a GUI point through the current pose. */
    public double[] map(double x, double y) { return new double[]{pose[0] + x * pose[2], pose[1] + y * pose[3]}; }
}
