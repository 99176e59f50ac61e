/*
 * Static helpers that resolve sticker ids against the catalog and decode each sticker's PNG once
 * into a registered texture. They draw stickers alone, inside laid-out text, in photo slots, or in
 * one-line previews. available is the gate for all drawing: on first use it prepares the entry and
 * records success in PREPARED or failure in FAILED. Because nothing in this class removes entries
 * from FAILED, a failed id stays unavailable. The caches are unsynchronized HashMaps, so every
 * call must come from one thread.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.PhoneUi;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public final class InlineStickerRenderer {
    private static final StickerCatalog.Catalog CATALOG = StickerCatalog.load();
    private static final Map<String, StickerCatalog.Prepared> PREPARED = new HashMap<>();
    private static final Map<String, Texture> TEXTURES = new HashMap<>();
    private static final Set<String> FAILED = new HashSet<>();
    private InlineStickerRenderer() {}
    /**
     * Only catalog entries whose id is also in InlineStickerText.IDS are exposed, and the list is
     * rebuilt on every call.
     */
    public static List<StickerCatalog.Entry> entries() { return CATALOG.entries().stream().filter(entry -> InlineStickerText.IDS.contains(entry.id())).toList(); }
    /**
     * Unknown ids fall back to the id itself as the label.
     */
    public static String label(String id) { return entries().stream().filter(entry -> entry.id().equals(id)).map(StickerCatalog.Entry::label).findFirst().orElse(id); }
    public static boolean available(String id) {
        if (FAILED.contains(id)) return false;
        if (PREPARED.containsKey(id)) return true;
        try {
            // orElseThrow turns an id that is missing from the filtered entries into an exception,
            // so it lands in FAILED like a failed prepare.
            StickerCatalog.Entry entry = entries().stream().filter(item -> item.id().equals(id)).findFirst().orElseThrow();
            PREPARED.put(id, StickerCatalog.prepare(entry));
            return true;
        } catch (Exception exception) { FAILED.add(id); return false; }
    }
    public static InlineStickerText.Layout layout(String text, Font font, int width) {
        return InlineStickerText.layout(text, width, font::m_92895_, InlineStickerRenderer::available);
    }
    public static void draw(GuiGraphics graphics, Font font, InlineStickerText.Layout layout, int x, int y, int color) {
        for (InlineStickerText.Span span : layout.spans()) {
            if (span.image()) image(graphics, span.id(), x + span.x(), y + span.y(), span.width(), span.height());
            else PhoneUi.text(graphics, font, span.text(), x + span.x(), y + span.y(), Math.max(1, span.width()), color);
        }
    }
    public static void image(GuiGraphics graphics, String id, int x, int y, int width, int height) {
        if (!available(id)) return;
        Texture texture = TEXTURES.get(id);
        // Textures are created lazily on first draw; a decode or registration failure marks the id
        // failed, so both available and image give up on it afterwards.
        if (texture == null) {
            try {
                StickerCatalog.Prepared prepared = PREPARED.get(id);
                NativeImage image;
                try (ByteArrayInputStream stream = new ByteArrayInputStream(prepared.png())) {
                    image = NativeImage.m_85058_(stream);
                }
                DynamicTexture dynamic = new DynamicTexture(image);
                try {
                    texture = new Texture(Minecraft.m_91087_().m_91097_().m_118490_("astra_inline_sticker", dynamic),
                            prepared.width(), prepared.height());
                    TEXTURES.put(id, texture);
                } catch (RuntimeException exception) { dynamic.close(); throw exception; }
            } catch (Exception exception) { FAILED.add(id); return; }
        }
        // Scales uniformly to fit and centres the result; a 32×16 texture in a 16×16 box gets
        // scale 0.5, is drawn 16×8 and is shifted down 4 pixels.
        float scale = Math.min(width / (float) texture.width(), height / (float) texture.height());
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_85837_(x + (width - texture.width() * scale) / 2.0F, y + (height - texture.height() * scale) / 2.0F, 0.0D);
        pose.m_85841_(scale, scale, 1.0F);
        // Blending is enabled only around this blit so transparent sticker pixels composite, and
        // the pose push and pop keep the transform local to this draw.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.m_280163_(texture.id(), 0, 0, 0.0F, 0.0F, texture.width(), texture.height(), texture.width(), texture.height());
        RenderSystem.disableBlend();
        pose.m_85849_();
    }
    public static void photo(GuiGraphics graphics, String value, int x, int y, int width, int height) {
        String legacySticker = legacyPhotoId(value);
        if (!legacySticker.isEmpty()) {
            // A recognised legacy sticker is drawn as a centred square of at most 24 pixels;
            // anything else goes to the PhotoClient preview.
            int size = Math.min(24, Math.min(width, height));
            image(graphics, legacySticker, x + (width - size) / 2, y + (height - size) / 2, size, size);
        } else PhotoClient.astra$inline$previewChat(graphics, value, x, y, width, height);
    }

    public static String legacyPhotoId(String value) {
        String id = PhotoClient.astra$inline$legacyPhotoId(value);
        // An id is returned only when it is also loadable, so an empty string means the value
        // should be treated as a normal photo.
        return !id.isEmpty() && available(id) ? id : "";
    }
    /**
     * Draws a single line only: it stops at the first line break, or as soon as the next glyph or
     * sticker would pass maxWidth.
     */
    public static void previewText(GuiGraphics graphics, Font font, String text, int x, int y, int maxWidth, int color) {
        int used = 0;
        for (InlineStickerText.Part part : InlineStickerText.parse(text, InlineStickerRenderer::available)) {
            if (!part.image()) for (int index = 0; index < part.text().length(); ) {
                int codePoint = part.text().codePointAt(index);
                index += Character.charCount(codePoint);
                if (codePoint == '\n' || codePoint == '\r') return;
                String character = new String(Character.toChars(codePoint));
                int width = font.m_92895_(character);
                if (used + width > maxWidth) return;
                // Text is drawn 3 pixels lower so it lines up with the 16-pixel stickers, which
                // advance by 18 to leave a 2-pixel gap.
                PhoneUi.text(graphics, font, character, x + used, y + 3, Math.max(1, width), color); used += width;
            }
            else {
                if (used + 16 > maxWidth) return;
                image(graphics, part.id(), x + used, y, 16, 16); used += 18;
            }
        }
    }
    private record Texture(ResourceLocation id, int width, int height) {}
}
