// Stand-in for the economy mod's SurvivorGuideScreen: a paged reader of a document (title, subtitle, chapters) with a contents list, search and previous/next keys.
package cn.evtaro.deadworldeconomy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class SurvivorGuideScreen extends Screen {
    static final int BODY_X = 260, BODY_WIDTH = 620, BODY_Y = 108, LINE = 16, LINES = 22;

    private record Page(int chapter, List<FormattedCharSequence> lines) {}

    private final String subtitle;
    private final List<SurvivorGuideContent.Chapter> chapters;
    private final List<Page> pages = new ArrayList<>();
    private int page;
    private String query = "", status = "";
    private EditBox search;

    private SurvivorGuideScreen(String title, String subtitle, List<SurvivorGuideContent.Chapter> chapters) {
        super(Component.m_237113_(title));
        this.subtitle = subtitle == null ? "" : subtitle;
        this.chapters = List.copyOf(chapters);
    }

    public static void openDocument(String title, String subtitle, List<SurvivorGuideContent.Chapter> chapters) {
        Minecraft.m_91087_().m_91152_(new SurvivorGuideScreen(title, subtitle, chapters));
    }

    @Override protected void m_7856_() {
        if (pages.isEmpty()) for (int c = 0; c < chapters.size(); c++) {
            List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237113_(chapters.get(c).body()), BODY_WIDTH);
            for (int i = 0; i < Math.max(1, lines.size()); i += LINES)
                pages.add(new Page(c, lines.isEmpty() ? List.of() : lines.subList(i, Math.min(lines.size(), i + LINES))));
        }
        if (search != null) query = search.m_94155_();
        search = m_142416_(TerminalUi.input(f_96547_, 40, 20, 140, 20, "搜索"));
        search.m_94199_(64);
        search.m_94144_(query);
        m_142416_(TerminalButtonBase.key(186, 20, 54, 20, "搜索", this::find));
        for (int c = 0; c < chapters.size(); c++) {
            int chapter = c;
            m_142416_(TerminalButtonBase.key(40, 80 + c * 24, 200, 20, (c + 1) + ". " + chapters.get(c).title(), () -> go(first(chapter)))).f_93623_ =
                    pages.isEmpty() || pages.get(page).chapter() != c;
        }
        m_142416_(TerminalButtonBase.key(600, 476, 70, 20, "上一页", () -> go(page - 1))).f_93623_ = page > 0;
        m_142416_(TerminalButtonBase.key(680, 476, 70, 20, "下一页", () -> go(page + 1))).f_93623_ = page + 1 < pages.size();
        m_142416_(TerminalButtonBase.key(840, 476, 70, 20, "关闭", this::m_7379_));
    }

    private int first(int chapter) {
        for (int i = 0; i < pages.size(); i++) if (pages.get(i).chapter() == chapter) return i;
        return page;
    }

    private void go(int target) {
        if (target < 0 || target >= pages.size()) return;
        page = target;
        status = "";
        m_232761_();
    }

    /** Jumps to the next page (after the current one, wrapping) whose chapter title or text contains the query. */
    private void find() {
        String q = search.m_94155_().trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty() || pages.isEmpty()) return;
        for (int k = 1; k <= pages.size(); k++) {
            int i = (page + k) % pages.size();
            StringBuilder text = new StringBuilder(chapters.get(pages.get(i).chapter()).title());
            for (FormattedCharSequence line : pages.get(i).lines()) text.append(' ').append(line.text());
            if (text.toString().toLowerCase(Locale.ROOT).contains(q)) { go(i); status = "找到：" + search.m_94155_().trim(); return; }
        }
        status = "未找到：" + search.m_94155_().trim();
    }

    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xF0101418);
        TerminalUi.text(g, f_96547_, m_96636_().getString(), BODY_X, 20, BODY_WIDTH, TerminalTheme.TEXT);
        TerminalUi.text(g, f_96547_, subtitle, BODY_X, 38, BODY_WIDTH, TerminalTheme.MUTED);
        if (!pages.isEmpty()) {
            Page p = pages.get(page);
            TerminalUi.text(g, f_96547_, (p.chapter() + 1) + " / " + chapters.size() + " · " + chapters.get(p.chapter()).title(), BODY_X, 84, BODY_WIDTH, TerminalTheme.ACCENT);
            for (int i = 0; i < p.lines().size(); i++) g.m_280648_(f_96547_, p.lines().get(i), BODY_X, BODY_Y + i * LINE, TerminalTheme.TEXT);
        }
        TerminalUi.text(g, f_96547_, "第 " + (page + 1) + " / " + Math.max(1, pages.size()) + " 页" + (status.isEmpty() ? "" : " · " + status),
                BODY_X, 481, 320, TerminalTheme.MUTED);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override public boolean m_6050_(double mouseX, double mouseY, double delta) {
        go(delta > 0 ? page - 1 : page + 1);
        return true;
    }
}
