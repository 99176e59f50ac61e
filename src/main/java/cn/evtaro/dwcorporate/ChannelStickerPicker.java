/*
 * Shows a grid of chat sticker tiles, one per id in InlineStickerText.IDS, four to a row, sized
 * and spaced by whether the panel is in phone layout. Pressing a tile calls choose. choose accepts
 * the sticker only if the same player and connection seen when the picker opened are still current
 * and the sticker is available. It then returns to the parent screen and passes the id to the
 * consumer only once the parent is really showing again.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.PhoneUi;
import cn.evtaro.deadworldeconomy.TerminalButtonBase;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class ChannelStickerPicker extends PanelScreen {

    final Consumer<String> selected;

    /**
     * Connection captured when the picker opens; choose compares it by identity, so a sticker
     * picked after a reconnect is dropped.
     */
    final Object connection;

    /**
     * Null when no local player existed at construction, which makes choose reject every tile.
     */
    final UUID subject;

    ChannelStickerPicker(Screen parent, Consumer<String> selected) {
        super("聊天表情", 540, 440, parent, true);
        this.selected = selected;
        Minecraft minecraft = Minecraft.m_91087_();
        connection = minecraft.m_91403_();
        subject = minecraft.f_91074_ == null ? null : minecraft.f_91074_.m_20148_();
    }

    @Override
    void build() {
        if (isPhone()) {
            phoneNav();
        }
        for (int index = 0; index < InlineStickerText.IDS.size(); index++) {
            String id = InlineStickerText.IDS.get(index);
            // Column is index % 4 and row is index / 4; e.g. index 5 in phone layout lands at x 23
            // + 1 * 49 = 72, y 100 + 1 * 61 = 161.
            int x = isPhone() ? 23 + index % 4 * 49 : 24 + index % 4 * 120;
            int y = isPhone() ? 100 + index / 4 * 61 : 90 + index / 4 * 90;
            m_142416_(new Tile(id, x, y, isPhone() ? 45 : 112, isPhone() ? 56 : 84));
        }
    }

    @Override
    void draw(GuiGraphics graphics) {
        if (isPhone()) {
            phoneHeader(graphics, "聊天表情", "选中后可继续输入文字，再发送");
            text(graphics, "沿用当前会话与发送权限", 23, 304, 194, MUTED);
        } else {
            heading(graphics, "聊天表情", "选中后可继续输入文字，再发送", "");
        }
    }

    void choose(String id) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Any mismatch in player, connection or sticker availability silently ignores the press
        // and leaves the picker open.
        if (subject == null
                || minecraft.f_91074_ == null
                || !subject.equals(minecraft.f_91074_.m_20148_())
                || minecraft.m_91403_() != connection
                || !InlineStickerRenderer.available(id)) {
            return;
        }
        minecraft.m_91152_(parent);
        // The consumer runs only if switching back actually left the parent as the current screen,
        // so a replaced screen never receives the sticker.
        if (minecraft.f_91080_ == parent) {
            selected.accept(id);
        }
    }

    final class Tile extends TerminalButtonBase {

        final String id;

        Tile(String id, int x, int y, int width, int height) {
            super(
                    x,
                    y,
                    width,
                    height,
                    Component.m_237113_(InlineStickerRenderer.label(id)),
                    button -> choose(id),
                    f_252438_);
            this.id = id;
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = m_252754_();
            int y = m_252907_();
            int w = m_5711_();
            int h = m_93694_();
            if (f_93622_ || m_93696_()) {
                PhoneUi.rounded(graphics, x, y, w, h, 5, PhoneUi.selection());
            }
            // Centres a 30-pixel image horizontally; on a 112-wide desktop tile it starts 41
            // pixels in.
            InlineStickerRenderer.image(graphics, id, x + (w - 30) / 2, y + 4, 30, 30);
            PhoneUi.text(graphics, Minecraft.m_91087_().f_91062_, InlineStickerRenderer.label(id),
                    x + 2, y + h - 13, w - 4, PhoneUi.MUTED);
        }
    }
}
