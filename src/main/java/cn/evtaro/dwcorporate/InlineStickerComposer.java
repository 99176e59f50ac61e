/*
 * Multi-line text input that keeps its own text in an InlineComposerModel and lays it out as
 * 20-pixel rows of cells, some of them sticker images. Key, character and mouse handlers edit the
 * model or move its caret. They then call reveal, which adjusts the scroll offset so the caret row
 * stays visible. changed also reports the new text to the listener. Rendering draws the frame,
 * clips to a scaled scissor area, and paints visible cells, the selection and a blinking caret.
 * The superclass constructor runs before model is assigned, so the overridden accessors fall back
 * to the superclass while model is null.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.PhoneUi;

import java.util.function.Consumer;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class InlineStickerComposer extends MultiLineEditBox {
    private final Font font;
    private final String placeholder;
    /**
     * These three suppliers only map the clip rectangle through origin plus coordinate times
     * scale, and they are read again every frame.
     */
    private final DoubleSupplier scale;
    private final DoubleSupplier originX;
    private final DoubleSupplier originY;
    private InlineComposerModel model;
    private Consumer<String> listener = text -> {};
    /**
     * Vertical pixel offset into the laid-out rows, kept by reveal between 0 and lines * 20 minus
     * the visible height.
     */
    private int scroll;
    private boolean dragging;
    /**
     * High surrogate held between two character events until its low half arrives; 0 means none is
     * pending.
     */
    private char pendingHigh;

    public InlineStickerComposer(Font font, int x, int y, int width, int height,
                                 Component placeholderValue, Component narrationValue,
                                 DoubleSupplier scale, DoubleSupplier originX, DoubleSupplier originY) {
        super(font, x, y, width, height, placeholderValue, narrationValue);
        this.font = font;
        placeholder = placeholderValue.getString();
        this.scale = scale;
        this.originX = originX;
        this.originY = originY;
        // Built after super returns, so the model is null during the superclass constructor; it
        // measures glyphs with the font and treats only stickers the renderer can load as images.
        model = new InlineComposerModel(font::m_92895_, InlineStickerRenderer::available);
    }

    private InlineComposerModel.Layout layout() {
        // Four pixels of padding on each side come off m_5711_(), and the width never drops below
        // 18.
        return model.layout(Math.max(InlineComposerModel.IMAGE, m_5711_() - 8));
    }

    private void reveal() {
        InlineComposerModel.Layout laid = layout();
        // Rows are a fixed 20 pixels, so the caret row index times 20 gives its top edge in
        // content space.
        int top = model.position(laid).row() * InlineComposerModel.LINE;
        int height = Math.max(InlineComposerModel.LINE, m_93694_() - 8);
        // Example: visible height 52, caret row 3 (top 60) and scroll 0 give 60 + 20 > 52, so
        // scroll becomes 28; the clamp below then keeps it within the content.
        if (top < scroll) scroll = top;
        else if (top + InlineComposerModel.LINE > scroll + height) scroll = top + InlineComposerModel.LINE - height;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, laid.lines() * InlineComposerModel.LINE - height)));
    }

    private void changed(boolean notify) {
        reveal();
        // Scrolling happens on every edit, but the listener only hears about edits the caller
        // marks as real changes.
        if (notify && listener != null) listener.accept(model.text());
    }

    /**
     * The null check matters because the superclass may call this before model exists.
     */
    @Override public String m_239249_() { return model == null ? super.m_239249_() : model.text(); }
    @Override public void m_240159_(String value) {
        if (model == null) { super.m_240159_(value); return; }
        model.set(value); changed(true);
    }
    @Override public void m_239313_(int value) {
        if (model == null) { super.m_239313_(value); return; }
        // Requests above 600 are capped at 600, and the listener is not notified because the text
        // itself is unchanged here.
        model.limit(Math.min(600, value)); changed(false);
    }
    public void m_239273_(Consumer<String> value) { listener = value; }
    public void m_239213_() {}
    public boolean insertSticker(String id) {
        // token throws IllegalArgumentException for ids outside InlineStickerText.IDS, so callers
        // must pass a known id.
        boolean inserted = model.insert(InlineStickerText.token(id), true);
        changed(inserted);
        return inserted;
    }

    private boolean inside(double mouseX, double mouseY) {
        // Half-open bounds, so a point exactly on the right or bottom edge is outside.
        return mouseX >= m_252754_() && mouseX < m_252754_() + m_5711_()
                && mouseY >= m_252907_() && mouseY < m_252907_() + m_93694_();
    }
    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 counts, and both f_93623_ and f_93624_ must be true.
        if (button != 0 || !f_93623_ || !f_93624_ || !inside(mouseX, mouseY)) return false;
        m_93692_(true);
        // Mouse coordinates become content coordinates by removing the 4-pixel padding and adding
        // scroll, and rows are 20 pixels tall; the last argument comes from Screen.m_96638_() here
        // but is always true while dragging.
        model.hit(layout(), (int) mouseX - m_252754_() - 4,
                ((int) mouseY - m_252907_() - 4 + scroll) / InlineComposerModel.LINE, Screen.m_96638_());
        dragging = true;
        reveal();
        return true;
    }
    @Override public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        boolean wasDragging = dragging;
        dragging = false;
        // The release is consumed only if a drag started inside this widget.
        return wasDragging;
    }
    @Override public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button != 0 || !dragging) return false;
        // Holding the pointer within 4 pixels of the top or bottom edge scrolls one row per drag
        // event; the downward step is left unclamped here because reveal clamps it.
        if (mouseY < m_252907_() + 4) scroll = Math.max(0, scroll - InlineComposerModel.LINE);
        else if (mouseY > m_252907_() + m_93694_() - 4) scroll += InlineComposerModel.LINE;
        model.hit(layout(), (int) mouseX - m_252754_() - 4,
                Math.floorDiv((int) mouseY - m_252907_() - 4 + scroll, InlineComposerModel.LINE), true);
        reveal();
        return true;
    }
    @Override public boolean m_6050_(double mouseX, double mouseY, double amount) {
        if (!inside(mouseX, mouseY)) return false;
        int max = Math.max(0, layout().lines() * InlineComposerModel.LINE - (m_93694_() - 8));
        // A positive wheel amount scrolls up one 20-pixel row, and the result is clamped to the
        // same maximum reveal uses.
        scroll = Math.max(0, Math.min(max, scroll + (amount > 0.0D ? -InlineComposerModel.LINE : InlineComposerModel.LINE)));
        return true;
    }
    @Override public boolean m_5534_(char character, int modifiers) {
        // Control characters below 0x20 and DEL are rejected so that only printable input reaches
        // the model.
        if (!m_93696_() || !f_93623_ || character < 0x20 || character == 0x7F) return false;
        // A supplementary character arrives as two events, so the high half is stored and nothing
        // is inserted yet.
        if (Character.isHighSurrogate(character)) { pendingHigh = character; return true; }
        String piece = Character.isLowSurrogate(character) && pendingHigh != 0
                ? new String(new char[]{pendingHigh, character}) : String.valueOf(character);
        pendingHigh = 0;
        // A low surrogate with no stored high half is swallowed rather than inserted alone.
        if (Character.isLowSurrogate(character) && piece.length() == 1) return true;
        changed(model.insert(piece, true));
        return true;
    }
    // Key codes are GLFW key constants.
    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        if (!m_93696_() || !f_93623_) return false;
        boolean shift = (modifiers & 1) != 0;
        // GLFW modifier bits: 1 is shift, and 10 combines control (2) with super (8), so either
        // one counts.
        boolean ctrl = (modifiers & 10) != 0;
        if (ctrl) switch (key) {
            // Ctrl+A selects the whole text, and Ctrl+C hands model.selection() to
            // f_91068_.m_90911_ without changing the text.
            case 65 -> { model.select(0, model.text().length()); reveal(); return true; }
            case 67 -> { Minecraft.m_91087_().f_91068_.m_90911_(model.selection()); return true; }
            case 88 -> {
                Minecraft.m_91087_().f_91068_.m_90911_(model.selection());
                // Ctrl+X first hands over the selection the same way, then erases it by inserting
                // an empty string, but only when something is selected.
                changed(model.selected() && model.insert("", true)); return true;
            }
            case 86 -> {
                // Ctrl+V inserts the string from m_90876_() with false as the second argument,
                // unlike typed input.
                changed(model.insert(Minecraft.m_91087_().f_91068_.m_90876_(), false)); return true;
            }
            // Ctrl+Y and Ctrl+Shift+Z both call undo(true), while a plain Ctrl+Z calls
            // undo(false).
            case 89 -> { changed(model.undo(true)); return true; }
            case 90 -> { changed(model.undo(shift)); return true; }
            default -> { }
        }
        // Editing keys return straight after changed, which already reveals; movement keys fall
        // through to the reveal below.
        switch (key) {
            case 257, 335 -> {
                // Ctrl+Enter is left unhandled so the enclosing screen can receive it.
                if (ctrl) return false;
                changed(model.insert("\n", true)); return true;
            }
            // Backspace erases backwards and Delete erases forwards, with ctrl passed through for
            // word-sized erasing.
            case 259 -> { changed(model.erase(true, ctrl)); return true; }
            case 261 -> { changed(model.erase(false, ctrl)); return true; }
            case 263 -> model.horizontal(-1, shift, ctrl);
            case 262 -> model.horizontal(1, shift, ctrl);
            case 265 -> model.vertical(layout(), -1, shift);
            case 264 -> model.vertical(layout(), 1, shift);
            case 268 -> model.homeEnd(layout(), false, ctrl, shift);
            case 269 -> model.homeEnd(layout(), true, ctrl, shift);
            // Page Up and Page Down move by the number of whole rows that fit, at least 1; for
            // example, m_93694_() of 60 gives 52 / 20 = 2 rows.
            case 266 -> model.vertical(layout(),
                    -Math.max(1, (m_93694_() - 8) / InlineComposerModel.LINE), shift);
            case 267 -> model.vertical(layout(),
                    Math.max(1, (m_93694_() - 8) / InlineComposerModel.LINE), shift);
            // Unhandled keys return false without touching scroll.
            default -> { return false; }
        }
        reveal();
        return true;
    }

    @Override public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        int x = m_252754_();
        int y = m_252907_();
        int width = m_5711_();
        int height = m_93694_();
        PhoneUi.inputFrame(graphics, x, y, width, height, m_93696_(), false);
        double factor = scale.getAsDouble();
        double ox = originX.getAsDouble();
        double oy = originY.getAsDouble();
        // The clip rectangle is inset 1 pixel on each side and mapped through the origin and scale
        // suppliers.
        graphics.m_280588_((int) (ox + (x + 1) * factor), (int) (oy + (y + 1) * factor),
                (int) (ox + (x + width - 1) * factor), (int) (oy + (y + height - 1) * factor));
        InlineComposerModel.Layout laid = layout();
        if (model.text().isEmpty()) {
            // The placeholder shows only while the text is empty.
            PhoneUi.text(graphics, font, placeholder, x + 4, y + 7, width - 8, PhoneUi.MUTED);
        }
        for (InlineComposerModel.Cell cell : laid.cells()) {
            int cellX = x + 4 + cell.x();
            int cellY = y + 4 + cell.y() - scroll;
            // Cells whose 20-pixel row lies fully outside the inset box are skipped.
            if (cellY + InlineComposerModel.LINE < y + 1 || cellY >= y + height - 1) continue;
            // A cell is highlighted when its range overlaps the selection range from low to high.
            if (model.selected() && cell.start() < model.high() && cell.end() > model.low()) {
                graphics.m_280509_(cellX, cellY, cellX + cell.width(), cellY + InlineComposerModel.LINE, 0x88557599);
            }
            // Newline cells still get the highlight but have nothing to draw.
            if (cell.newline()) continue;
            if (cell.image()) {
                // Stickers are drawn at 16×16, offset 2 pixels into the 20-pixel row.
                InlineStickerRenderer.image(graphics, cell.id(), cellX, cellY + 2, 16, 16);
            } else {
                PhoneUi.text(graphics, font, cell.text(), cellX, cellY + 5, Math.max(1, cell.width()), PhoneUi.TEXT);
            }
        }
        // The caret shows only while focused, alternating every 500 ms between visible and hidden.
        if (m_93696_() && System.currentTimeMillis() / 500L % 2L == 0L) {
            InlineComposerModel.Stop stop = model.position(laid);
            int caretX = x + 4 + stop.x();
            int caretY = y + 4 + stop.row() * InlineComposerModel.LINE - scroll;
            graphics.m_280509_(caretX, caretY + 2, caretX + 1, caretY + 18, PhoneUi.TEXT);
        }
        // Pairs with the m_280588_ call above, so it must run on every path after that call.
        graphics.m_280618_();
    }

    @Override public void m_168797_(NarrationElementOutput output) {
        // Falls back to the placeholder when narration is requested before the model exists.
        output.m_169146_(NarratedElementType.TITLE,
                Component.m_237113_(model == null ? placeholder : model.narration()));
    }
}
