// Stand-in for Minecraft 1.20.1's GuiGraphics: draws nothing; records each text, item (by hover name), image (by texture) and fill of a frame after the pose, so a console can print the screen.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** One recorded draw: kind "text", "item", "image" or "fill", its position after the pose, and its text (fills: colour and size; images: texture and size). */
    public record Drawn(String kind, int x, int y, String text) {}

    public final List<Drawn> drawn = new ArrayList<>();
    /** Stand-in hook: screen rectangle {x1, y1, x2, y2} (after the pose) of each widget rendered this frame. */
    public final Map<Object, int[]> placed = new IdentityHashMap<>();
    private final PoseStack pose = new PoseStack();
    private final ArrayDeque<int[]> scissors = new ArrayDeque<>();
    private double textEnd = Double.NaN;

    public GuiGraphics(Minecraft minecraft) {}

    public PoseStack m_280168_() { return pose; }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        int[] r = rect(x1, y1, x2, y2);
        if (r[2] > r[0] && r[3] > r[1] && overlaps(r))
            drawn.add(new Drawn("fill", r[0], r[1], String.format("%08X %dx%d", color, r[2] - r[0], r[3] - r[1])));
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        text(text, x, y, font.m_92895_(text));
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(text.text(), x, y, font.m_92895_(text.text()));
        return x + font.m_92895_(text.text()) + 1;
    }

    public void m_280480_(ItemStack stack, int x, int y) {
        if (stack.m_41619_()) return;
        double[] p = pose.map(x, y);
        if (inside(p)) drawn.add(new Drawn("item", (int) Math.round(p[0]), (int) Math.round(p[1]), stack.m_41786_().getString()));
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        double[] p = pose.map(x, y), q = pose.map(x + width, y + height);
        if (inside(p)) drawn.add(new Drawn("image", (int) Math.round(p[0]), (int) Math.round(p[1]),
                texture + " " + Math.round(q[0] - p[0]) + "x" + Math.round(q[1] - p[1])));
    }
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) {}
    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {}
    public void m_280262_() {}
    public void m_280246_(float red, float green, float blue, float alpha) {}

    /** enableScissor: screen coordinates; nested regions intersect. Recording skips draws outside the region. */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        int[] outer = scissors.peek(), r = {x1, y1, x2, y2};
        if (outer != null) r = new int[]{Math.max(x1, outer[0]), Math.max(y1, outer[1]), Math.min(x2, outer[2]), Math.min(y2, outer[3])};
        scissors.push(r);
    }
    public void m_280618_() { if (!scissors.isEmpty()) scissors.pop(); }

    /** Stand-in hook for AbstractWidget.render: remembers where a widget landed on screen. */
    public void place(Object widget, int x, int y, int width, int height) { placed.put(widget, rect(x, y, x + width, y + height)); }

    /** A text drawn right where the previous one on the same line ended (glyph by glyph) joins it. */
    private void text(String text, int x, int y, int width) {
        if (text == null || text.isEmpty()) return;
        double[] p = pose.map(x, y);
        if (!inside(p)) return;
        Drawn last = drawn.isEmpty() ? null : drawn.getLast();
        if (last != null && last.kind().equals("text") && last.y() == (int) Math.round(p[1]) && Math.abs(textEnd - p[0]) < 0.5)
            drawn.set(drawn.size() - 1, new Drawn("text", last.x(), last.y(), last.text() + text));
        else drawn.add(new Drawn("text", (int) Math.round(p[0]), (int) Math.round(p[1]), text));
        textEnd = pose.map(x + width, y)[0];
    }
    private int[] rect(double x1, double y1, double x2, double y2) {
        double[] a = pose.map(x1, y1), b = pose.map(x2, y2);
        return new int[]{(int) Math.round(Math.min(a[0], b[0])), (int) Math.round(Math.min(a[1], b[1])), (int) Math.round(Math.max(a[0], b[0])), (int) Math.round(Math.max(a[1], b[1]))};
    }
    private boolean inside(double[] p) {
        int[] s = scissors.peek();
        return s == null || p[0] >= s[0] - 0.5 && p[0] < s[2] && p[1] >= s[1] - 0.5 && p[1] < s[3];
    }
    private boolean overlaps(int[] r) {
        int[] s = scissors.peek();
        return s == null || r[0] < s[2] && r[2] > s[0] && r[1] < s[3] && r[3] > s[1];
    }
}
