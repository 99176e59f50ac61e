/*
 * Implements the base for corporate panel screens, which lay out widgets and drawing on a fixed
 * logical canvas and then scale and centre it on the real window. There are three modes: a phone
 * canvas (240×420, no sidebar) when a phone root exists above this screen, a terminal canvas with
 * an optional sidebar, and, when the body scrolls, a header band (y below 58) fixed above a
 * clipped body that moves with vertical and horizontal offsets. Subclasses fill in build() to add
 * widgets and draw() to paint, using the helpers here. The rebuild path m_7856_ runs
 * prepareLayout, computes scale and origin, calls build, and records body widget positions. Each
 * frame, render draws and measures content height, and every mouse handler maps screen coordinates
 * back to logical ones through mx and my.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.PhoneAudio;
import cn.evtaro.deadworldeconomy.PhoneBackground;
import cn.evtaro.deadworldeconomy.PhoneMotion;
import cn.evtaro.deadworldeconomy.PhoneSubpageLayout;
import cn.evtaro.deadworldeconomy.PhoneUi;
import cn.evtaro.deadworldeconomy.TerminalButtonBase;
import cn.evtaro.deadworldeconomy.TerminalPanelExtensions;
import cn.evtaro.deadworldeconomy.TerminalTheme;
import cn.evtaro.deadworldeconomy.TerminalTypography;
import cn.evtaro.deadworldeconomy.TerminalUi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

abstract class PanelScreen extends Screen implements TerminalPanelExtensions.TerminalSurface, PhoneUi.App, TerminalPanelExtensions.Carrier {
    /**
     * True for a narrow terminal workspace or when MaterialTaskScreen.active finds an active task
     * for this screen.
     */
    public boolean denseSmallWindowType() { return this.narrow() || MaterialTaskScreen.active(this) != null; }

    void prepareLayout() {}

    @Override
    public TerminalPanelExtensions.Frame terminalFrame() {
        // A phone canvas has no terminal frame. An inheriting screen reuses its parent's frame
        // when there is one, and otherwise reports its own logical size with the sidebar added to
        // the width.
        if (this.isPhone()) return null;
        if (this.inheritCarrier) { var frame = TerminalPanelExtensions.frame(this.parent); if (frame != null) return frame; }
        return new TerminalPanelExtensions.Frame(this.logicalWidth + this.sidebarWidth, this.logicalHeight, this.sidebarWidth, this.maximumScale);
    }

    @Override public String terminalCompany() { return this.contextCompany(); }
    /**
     * The readable body style is turned on only through a terminal parent that asks for it, and
     * never on the phone.
     */
    @Override public boolean terminalReadableBody() { return !this.isPhone() && this.parent instanceof TerminalPanelExtensions.Carrier carrier && carrier.terminalReadableBody(); }
    private boolean readableBody() { return TerminalPanelExtensions.readableBodyActive(this); }
    @Override public Screen terminalParent() { return this.parent; }
    /**
     * Navigation is available only to inheriting terminal screens, and it comes from the parent.
     */
    @Override public TerminalPanelExtensions.WorkspaceNavigation terminalNavigation() { return this.isPhone() || !this.inheritCarrier ? null : TerminalPanelExtensions.navigation(this.parent); }

    @Override public String terminalSelection() {
        // Task and mailbox screens report fixed sidebar selections, and every other screen uses
        // its parent's selection.
        if (this instanceof TaskScreen || this instanceof MaterialTaskScreen) return "任务";
        if (this instanceof CorporateMailboxScreen) return "集团邮箱";
        return TerminalPanelExtensions.selection(this.parent);
    }

    private boolean narrow() { return !this.isPhone() && TerminalPanelExtensions.narrowWorkspace(this); }
    /**
     * In narrow mode the visible body is the frame width minus the sidebar, but logicalWidth stays
     * at least 640. For example, a frame 700 wide with a 144 sidebar gives a 556 viewport for 640
     * of content.
     */
    private int viewportWidth() { return this.narrow() ? this.terminalFrame().width() - this.sidebarWidth : this.logicalWidth; }
    /**
     * The horizontal scroll range is the content width beyond the viewport, so 640 − 556 = 84 in
     * that example, and 0 when everything fits.
     */
    private int horizontalMaximum() { return Math.max(0, this.logicalWidth - this.viewportWidth()); }
    /**
     * The body region runs from y 58, under the header band, down to bodyBottom, inside the
     * viewport width.
     */
    private boolean inBody(double x, double y) { return x >= 0 && x < this.viewportWidth() && y >= 58 && y < this.bodyBottom(); }
    /**
     * The bar's hit band is 18 units tall, starting 3 below bodyBottom, inside the 22 units that
     * bodyBottom reserves whenever horizontal scrolling exists.
     */
    private boolean onHorizontalBar(double x, double y) { return this.horizontalMaximum() > 0 && x >= 12 && x < this.viewportWidth() - 12 && y >= this.bodyBottom() + 3 && y < this.bodyBottom() + 21; }
    /**
     * The thumb is sized to the visible fraction of the track, with a minimum of 24. For example,
     * viewport 500 and width 640 give (476×500)/640 = 371.
     */
    private int horizontalThumb() { return Math.max(24, (this.viewportWidth() - 24) * this.viewportWidth() / Math.max(1, this.logicalWidth)); }
    /**
     * Clamps the offset to 0..horizontalMaximum, then calls bodyScroll(0) so positionBody moves
     * the widgets to the new column.
     */
    private void horizontalScroll(int delta) { this.horizontalOffset = Math.max(0, Math.min(this.horizontalMaximum(), this.horizontalOffset + delta)); this.bodyScroll(0); }

    private void dragHorizontal(double x) {
        var track = this.viewportWidth() - 24; var thumb = this.horizontalThumb();
        // Maps the pointer to a 0..1 fraction of the thumb-free track, with the thumb centred on
        // the pointer. For example, track 476, thumb 371 and x 200 give 2.5/105 ≈ 0.024.
        var position = Math.max(0D, Math.min(1D, (x - 12 - thumb / 2D) / Math.max(1, track - thumb)));
        // Turns the fraction into an offset and passes the difference from the current offset to
        // horizontalScroll. For example, 0.024 × 140 rounds to 3.
        this.horizontalScroll((int)Math.round(position * this.horizontalMaximum()) - this.horizontalOffset);
    }

    private void renderHorizontalBar(GuiGraphics g) {
        if (this.horizontalMaximum() == 0) return;
        var track = this.viewportWidth() - 24; var thumb = this.horizontalThumb();
        // Places the thumb in proportion to the offset. For example, offset 70 of 140 with track
        // 476 and thumb 371 gives 12 + 105×70/140 = 64.
        var thumbX = 12 + (track - thumb) * this.horizontalOffset / this.horizontalMaximum();
        TerminalUi.rounded(g, 12, this.bodyBottom() + 7, track, 6, 3, TerminalTheme.BORDER);
        TerminalUi.rounded(g, thumbX, this.bodyBottom() + 5, thumb, 10, 3, TerminalTheme.MUTED);
    }

    private boolean clickVisible(double x, double y, int button) {
        // In narrow mode, a click outside the body clears f_93624_ on every body widget while
        // super.m_6375_ runs, so scrolled or clipped body widgets cannot take it. The finally
        // block restores each widget's earlier value even if the call throws.
        if (this.narrow() && !this.inBody(x, y)) {
            var visible = new IdentityHashMap<AbstractWidget, Boolean>();
            for (var widget : this.bodyPositions.keySet()) { visible.put(widget, widget.f_93624_); widget.f_93624_ = false; }
            try { return super.m_6375_(x, y, button); } finally { visible.forEach((widget, wasVisible) -> widget.f_93624_ = wasVisible); }
        }
        return super.m_6375_(x, y, button);
    }

    /**
     * Looks first for a company symbol held by this screen's own type, then walks up the parent
     * chain. As a last resort it returns the company that heading recorded.
     */
    String contextCompany() {
        if (this instanceof CorporateMailboxScreen mailbox) return mailbox.symbol; if (this instanceof CorporateJobsScreen jobs) return jobs.symbol;
        if (this instanceof TaskScreen task) return task.symbol; if (this instanceof CorporateChatScreen chat) return chat.company;
        if (this instanceof ResignationScreen resignation) return resignation.symbol;
        if (this.parent instanceof PanelScreen panel) return panel.contextCompany(); if (this.parent instanceof CorporateScreen corporate) return corporate.contextCompany();
        if (this.parent instanceof TerminalPanelExtensions.Carrier carrier) return carrier.terminalCompany();
        return this.workspaceCompany;
    }

    static final int GOLD = TerminalTheme.ACCENT, INK = TerminalTheme.TEXT, MUTED = TerminalTheme.MUTED;

    /**
     * Both are fixed at construction: inheriting the parent's frame and navigation, and scrolling
     * the body even when the workspace is not narrow.
     */
    private final boolean inheritCarrier, scrollingBody;
    /**
     * Fields are rebuilt on every m_7856_, while drafts outlive rebuilds so that typed text is not
     * lost.
     */
    final Map<String, EditBox> fields = new HashMap<>();
    final Map<String, String> drafts = new HashMap<>();
    /**
     * Each caption holds {hint, x, y, width} as strings, which render parses back every frame.
     */
    final List<String[]> captions = new ArrayList<>();
    final Screen parent;
    /**
     * bodyPass is true only during the second, scrolled draw call. The drag flags last from a
     * press on a scrollbar until the release.
     */
    private boolean bodyPass, bodyDragging, horizontalDragging;
    /**
     * measuredBottom is a high-water mark of body content height. It is reset to 58 only on
     * rebuild and raised by contentEnd while drawing.
     */
    private int measuredBottom, bodyOffset, horizontalOffset;
    /**
     * These hold each body widget's unscrolled y and x. positionBody subtracts the offsets from
     * them on every reposition.
     */
    private final Map<AbstractWidget, Integer> bodyPositions = new IdentityHashMap<>(), bodyColumns = new IdentityHashMap<>();
    String status = "";
    private String workspaceCompany = "";
    private String bodyFooter = "";
    /**
     * The logical canvas size, in the units all layout and mouse coordinates use. The sidebar sits
     * to the left of x 0.
     */
    int logicalWidth,logicalHeight,sidebarWidth;
    /**
     * scale and the origin ox, oy map logical coordinates to the window. They are recomputed on
     * rebuild and, on the phone, on every frame.
     */
    float scale = 1,ox,oy;
    private float maximumScale = 1;

    PanelScreen(String title, int width, int height, Screen parent) { this(title,width,height,parent,false); }
    PanelScreen(String title, int width, int height, Screen parent, boolean inheritLayout) { this(title,width,height,parent,inheritLayout,false); }
    PanelScreen(String title, int width, int height, Screen parent, boolean inheritLayout, boolean scrollingBody) {
        // parent must be assigned before isPhone is called below, because isPhone looks up the
        // phone root through the parent.
        super(Component.m_237113_(title)); this.parent = parent; this.inheritCarrier=inheritLayout; this.scrollingBody=scrollingBody;
        var sidebar=144; var frame = inheritLayout ? TerminalPanelExtensions.frame(parent) : null;
        // 继承外层终端的框架尺寸；窄工作区的正文至少 640 宽。
        if(frame!=null){width=TerminalPanelExtensions.narrowWorkspace(parent)?Math.max(640,frame.width()-frame.sidebar()):frame.width()-frame.sidebar();height=frame.height();sidebar=frame.sidebar();maximumScale=frame.maxScale();}
        // The phone fixes a 240×420 canvas with no sidebar, whatever size was requested.
        logicalWidth=this.isPhone()?240:width; logicalHeight=this.isPhone()?420:height; sidebarWidth=this.isPhone()?0:sidebar;
    }
    public Screen phoneRoot() { return PhoneUi.root(this.parent); }
    /**
     * Recomputed on every call rather than stored, so the mode follows the current parent chain.
     */
    final boolean isPhone() { return this.phoneRoot() != null; }
    /**
     * Adds the three phone keys along the bottom row at y 384. Close goes through PhoneMotion in
     * phone mode and otherwise hands m_91152_ a null screen.
     */
    void phoneNav() { m_142416_(PhoneUi.key(this.f_96547_,18,384,60,20,"返回",this::m_7379_)); m_142416_(PhoneUi.key(this.f_96547_,88,384,64,20,"主屏幕",()->PhoneUi.home(this))); m_142416_(PhoneUi.key(this.f_96547_,162,384,60,20,"关闭",()->{if(this.isPhone())PhoneMotion.closeCurrent();else f_96541_.m_91152_(null);})); }
    void phoneHeader(GuiGraphics g,String title,String owner) { PhoneUi.frame(g,this.f_96547_,title,owner); }
    void phoneStatus(GuiGraphics g) { if (!this.status.isBlank()) this.text(g,this.status,23,363,194,GOLD); }

    /**
     * Copies each live box's text into drafts. m_7856_ calls this before clearing fields, so a
     * rebuild restores what was typed.
     */
    void remember() {
        this.fields.forEach((key, box) -> this.drafts.put(key, box.m_94155_()));
    }

    @Override
    protected final void m_7856_() {
        // Rebuild starts from empty widget bookkeeping, and body height measurement restarts at
        // the body top, 58.
        this.remember(); this.fields.clear(); this.captions.clear(); this.bodyPositions.clear(); this.bodyColumns.clear();this.measuredBottom=58;this.horizontalDragging=false;
        // Picks up the parent frame again, by the same rule as the constructor, so a resized or
        // changed terminal is followed.
        if(this.inheritCarrier&&!this.isPhone()){var frame=TerminalPanelExtensions.frame(this.parent);if(frame!=null){this.logicalWidth=TerminalPanelExtensions.narrowWorkspace(this.parent)?Math.max(640,frame.width()-frame.sidebar()):frame.width()-frame.sidebar();this.logicalHeight=frame.height();this.sidebarWidth=frame.sidebar();this.maximumScale=frame.maxScale();}}
        // The hook runs before scale and origin are computed, so a subclass may still change the
        // logical size here.
        this.prepareLayout();
        var span = this.viewportWidth() + this.sidebarWidth;
        // The terminal scale fits the canvas with a 12-unit margin and is capped at maximumScale.
        // For example, a window of 854×480 and a canvas of 784×400 give min(842/784, 468/400) =
        // 1.07, capped to 1. The phone uses PhoneUi.scale, and both results pass through
        // PhoneSubpageLayout.
        this.scale = PhoneSubpageLayout.scale(this.isPhone() ? PhoneUi.scale(this) : Math.min(this.maximumScale, Math.min((float)(this.f_96543_ - 12) / span, (float)(this.f_96544_ - 12) / this.logicalHeight)),this);
        this.ox = PhoneSubpageLayout.left((this.f_96543_ - span * this.scale) / 2, this); this.oy = PhoneSubpageLayout.top((this.f_96544_ - this.logicalHeight * this.scale) / 2, this);
        this.build();
        // In narrow mode, header widgets in the right half of the canvas move left by the scroll
        // range, so they stay inside the narrower viewport.
        if(this.narrow())for(var widget:this.m_6702_())if(widget instanceof AbstractWidget button&&button.m_252907_()<58&&button.m_252754_()>=this.logicalWidth/2)button.m_252865_(button.m_252754_()-this.horizontalMaximum());
        if (!this.isPhone()) {
            // Workspace navigation is drawn at x −sidebarWidth, in sidebar space. The back button
            // then sits in the header, with a shorter label when narrow.
            if (this.terminalNavigation() != null){TerminalPanelExtensions.addNavigation(this,this.f_96547_,-sidebarWidth,widget->this.m_142416_(widget));this.button(12,14,84,23,this.narrow()?"返回":"返回上一页",this::m_7379_);}
            else if (sidebarWidth > 0) this.button(12 - sidebarWidth,82,sidebarWidth - 24,26,"返回上一页",this::m_7379_);
            else this.button(12,14,84,23,"返回上一页",this::m_7379_);
        }
        // Only widgets at x ≥ 0 and y ≥ 58 count as body widgets. This leaves out sidebar
        // navigation and header buttons, which therefore never scroll.
        if(this.scrolls()){for(var widget:this.m_6702_())if(widget instanceof AbstractWidget pane&&pane.m_252754_()>=0&&pane.m_252907_()>=58){this.bodyPositions.put(pane,pane.m_252907_());this.bodyColumns.put(pane,pane.m_252754_());}this.positionBody();}
        // On the phone this replaces the scale and origin just computed with PhoneMotion's values.
        this.astra$phonePanel$layout();
    }
    private boolean scrolls() { return (this.scrollingBody||this.narrow())&&!this.isPhone(); }
    /**
     * The body stops 51 above the canvas bottom, leaving room for the footer, plus another 22 when
     * the horizontal bar is shown. For example, a height of 400 gives 349, or 327.
     */
    private int bodyBottom() { return this.logicalHeight - 51 - (this.horizontalMaximum() > 0 ? 22 : 0); }
    /**
     * The scroll range is content bottom minus bodyBottom. Each widget counts its height plus 8,
     * and an EditBox counts 24 starting 8 above its y. For example, a button at 300 with height 20
     * reaches 328, which is under 349, so the range is 0.
     */
    private int bodyMaximum() {var bottom=this.measuredBottom;for(var entry:this.bodyPositions.entrySet()){var widget=entry.getKey();bottom=Math.max(bottom,entry.getValue()-(widget instanceof EditBox?8:0)+(widget instanceof EditBox?24:widget.m_93694_())+8);}return Math.max(0,bottom-this.bodyBottom());}

    /**
     * Clamps both offsets, then moves every body widget. A widget's f_93624_ is set only when it
     * lies fully inside the vertical body range and, in narrow mode, overlaps the viewport
     * horizontally. For example, offset 100 moves y 150 to 50, which is above 58, so it is
     * cleared.
     */
    private void positionBody() { this.horizontalOffset = Math.max(0,Math.min(this.horizontalOffset,this.horizontalMaximum())); this.bodyOffset = Math.max(0, Math.min(this.bodyOffset, this.bodyMaximum())); for (var entry : this.bodyPositions.entrySet()) { var widget = entry.getKey(); var y = entry.getValue() - this.bodyOffset; widget.m_253211_(y); if(this.narrow())widget.m_252865_(this.bodyColumns.getOrDefault(widget,widget.m_252754_())-this.horizontalOffset); var top = y - (widget instanceof EditBox ? 8 : 0); widget.f_93624_=top>=58&&top+(widget instanceof EditBox?24:widget.m_93694_())<=this.bodyBottom()&&(!this.narrow()||widget.m_252754_()+widget.m_5711_()>0&&widget.m_252754_()<this.viewportWidth()); } }
    /**
     * An entry holds two lines plus 14 units of padding and is spaced 6 apart. For example, a line
     * height of 18 gives 50 and 56.
     */
    final int lineHeight(){return this.readableBody()?18:TerminalTypography.bodyLineHeight();} final int entryHeight(){return lineHeight()*2+14;} final int entryPitch(){return entryHeight()+6;}
    /**
     * wrapHeight counts rows the same way wrap does. A blank source line counts as one row, and
     * the result is held to between 1 and maximum rows. For example, "a\n\nb" gives 3 ×
     * lineHeight. bodyVisible is always true when the body does not scroll.
     */
    final int wrapHeight(String value,int width,int maximum){if(this.readableBody())return Math.max(1,Math.min(maximum,this.f_96547_.m_92923_(TerminalPanelExtensions.readableBody(Objects.toString(value,"")),width).size()))*lineHeight();int lines=0;for(var section:((value)==null?"":value).split("\\R",-1)){if(section.isEmpty())lines++;while(!section.isEmpty()&&lines<maximum){var part=this.f_96547_.m_92834_(section,width);if(part.isEmpty())break;section=section.substring(part.length());lines++;}if(lines>=maximum)break;}return Math.max(1,Math.min(lines,maximum))*lineHeight();} final void contentEnd(int y){this.measuredBottom=Math.max(this.measuredBottom,y);} final boolean bodyVisible(int top,int bottom){return !this.scrolls()||(top-this.bodyOffset>=58&&bottom-this.bodyOffset<=this.bodyBottom());}
    /**
     * Any scroll repositions the widgets. If the focused widget ends up with f_93624_ cleared,
     * focus and dragging are dropped so keys stop reaching it.
     */
    private void bodyScroll(int delta) { this.bodyOffset += delta; this.positionBody(); if (this.m_7222_() instanceof AbstractWidget widget && !widget.f_93624_) { widget.m_93692_(false); this.m_7522_(null); this.m_7897_(false); } }
    /**
     * Works like dragHorizontal, with a thumb no smaller than 8. For example, track 291 and range
     * 200 give 291²/491 = 172.
     */
    private void dragBody(double y) { var track = this.bodyBottom() - 58; var thumb = Math.max(8,track*track/(track+this.bodyMaximum()));this.bodyScroll((int)Math.round(Math.max(0D,Math.min(1D,(y-58-thumb/2D)/Math.max(1,track-thumb)))*this.bodyMaximum()) - this.bodyOffset); }
    /**
     * Converts a logical vertical band inside the viewport to window pixels. floor and ceil round
     * outward so edge pixels are kept, and render pairs each call with g.m_280618_.
     */
    private void clipContent(GuiGraphics g,int top,int bottom){g.m_280588_((int)Math.floor(this.ox+sidebarWidth*this.scale),(int)Math.floor(this.oy+top*this.scale),(int)Math.ceil(this.ox+(sidebarWidth+viewportWidth())*this.scale),(int)Math.ceil(this.oy+bottom*this.scale));}
    abstract void build(); abstract void draw(GuiGraphics g);
    void button(int x, int y, int w, int h, String text, Runnable action) { this.button(x, y, w, h, text, action, true); }
    /**
     * f_93623_ drives how PanelButton draws, and PanelButton's press handler also checks it before
     * running the action.
     */
    void button(int x, int y, int w, int h, String text, Runnable action, boolean enabled) { var button = new PanelButton(x, y, w, h, text, action); button.f_93623_ = enabled; this.m_142416_(button); }
    void tab(int x,int y,int w,int h,String text,boolean selected,Runnable action){var button=new PanelButton(x,y,w,h,text,action);button.navigation=true;button.selected=selected;this.m_142416_(button);}

    void field(String key, int x, int y, int w, String hint, String fallback, int max, boolean digits) {
        // The caption is placed above the field, 13 units up on the phone or one line plus 4 on
        // the terminal. Render draws it every frame from the stored strings.
        this.captions.add(new String[]{hint,""+x,""+(y-(this.isPhone()?13:this.lineHeight()+4)),""+w}); var box = astra$phonePanel$inputBox(this.f_96547_, x, y, w, 24, hint, this.isPhone()); box.m_94199_(max);
        // The digits filter rejects any edit that would leave a non-digit, including a sign or a
        // decimal point. The text comes from the saved draft if there is one, and otherwise from
        // the fallback.
        if (digits) box.m_94153_(value -> value.matches("[0-9]*")); box.m_94144_(this.drafts.getOrDefault(key, fallback)); this.m_142416_(box); this.fields.put(key, box);
    }

    /**
     * Reads the live box when it exists, then the saved draft, and otherwise returns "".
     */
    String value(String key) { return this.fields.containsKey(key) ? this.fields.get(key).m_94155_() : this.drafts.getOrDefault(key, ""); }
    void text(GuiGraphics g, String text, int x, int y, int width, int color) {
        // During the body pass, each line drawn at y 58 or lower raises measuredBottom to y +
        // lineHeight + 8, and this is what drives the scroll range.
        if(this.isPhone()){PhoneUi.text(g,this.f_96547_,text,x,y,width,PhoneUi.ink(color));return;}if(this.bodyPass&&y>=58)this.contentEnd(y+this.lineHeight()+8);
        if(this.readableBody())TerminalPanelExtensions.drawReadableBody(g,this.f_96547_,text,x,y,width,color);else TerminalUi.text(g,this.f_96547_,text,x,y,width,color);
    }
    /**
     * Plain mode splits on line breaks and fills rows from each source line at the given width. If
     * text remains on the same source line at the last allowed row, that row is cut to leave room
     * for "…". Readable mode draws the rows the font produces, up to maximum, and records their
     * height.
     */
    void wrap(GuiGraphics g,String text,int x,int y,int width,int maximum,int color){if(this.readableBody()){var rows=this.f_96547_.m_92923_(TerminalPanelExtensions.readableBody(Objects.toString(text,"")),width);for(int index=0;index<Math.min(maximum,rows.size());index++)g.m_280648_(this.f_96547_,rows.get(index),x,y+index*lineHeight(),color);if(this.bodyPass)this.contentEnd(y+Math.min(maximum,rows.size())*lineHeight()+8);return;}int rows=0;for(var sourceLine:(text==null?"":text).split("\\R",-1)){if(rows>=maximum)break;var remaining=sourceLine;if(remaining.isEmpty())rows++;while(!remaining.isEmpty()&&rows<maximum){var part=this.f_96547_.m_92834_(remaining,width);if(part.isEmpty())return;remaining=remaining.substring(part.length());if(rows==maximum-1&&!remaining.isEmpty())part=this.f_96547_.m_92834_(part,Math.max(1,width-this.f_96547_.m_92895_("…")))+"…";this.text(g,part,x,y+rows++*lineHeight(),width,color);}}}
    void card(GuiGraphics g, int x, int y, int w, int h) {
        if(this.isPhone())PhoneUi.panel(g,x,y,w,h);else TerminalUi.panel(g,x,y,w,h);
    }
    void heading(GuiGraphics g, String title, String subtitle, String company) {
        // The company is stored even during the body pass, so contextCompany can use it. Drawing
        // is skipped in that pass so the header is not drawn twice. The title starts at x 112 to
        // clear the header back button, and at x 20 when the back button sits in the sidebar.
        this.workspaceCompany = company;if(this.bodyPass)return; var x = this.sidebarWidth != 0 && this.terminalNavigation()==null ? 20 : 112;
        // The title width shrinks to end 10 units before any fixed header button to its right.
        var width = this.viewportWidth() - x - 20;for(var child:this.m_6702_())if(child instanceof Button button&&!this.bodyPositions.containsKey(button)&&button.m_252754_()>x&&button.m_252907_()<48)width=Math.min(width,button.m_252754_()-x-10);
        TerminalUi.title(g,this.f_96547_,title,x,16,width);this.text(g,subtitle,x,38,width,MUTED);
    }
    /**
     * The message is kept so render can draw the footer after the scrolled pass, which skips
     * drawing it.
     */
    void footer(GuiGraphics g, String message) { this.bodyFooter = message;if(this.bodyPass)return; TerminalUi.footer(g, this.f_96547_, 16, this.logicalHeight - 43, this.viewportWidth() - 32, message); }
    void empty(GuiGraphics g, int x, int y, int w, int h, String kind, String title, String body) {
        // On the phone the body gets one row per 13 units below its 38-unit top, with at least
        // one. For example, h 90 gives 4 rows.
        if(this.isPhone()){this.text(g,title,x+8,y+12,w-16,INK);this.wrap(g,body,x+8,y+32,w-16,Math.max(1,(h-38)/13),MUTED);}else TerminalUi.empty(g,this.f_96547_,x,y,w,h,kind,title,body);
    }
    /**
     * A one-unit rule is drawn 2 units below the line, matching the current line height.
     */
    void section(GuiGraphics g,String text,int x,int y,int width){this.text(g,text,x,y,width,this.isPhone()?PhoneUi.MUTED:GOLD);g.m_280509_(x,y+this.lineHeight()+2,x+width,y+this.lineHeight()+3,this.isPhone()?PhoneUi.BORDER:TerminalTheme.BORDER);}
    void entry(int x, int y, int w, int h, String title, String body, boolean selected, Runnable action) { this.m_142416_(new EntryButton(x, y, w, h, title, body, selected, action)); }

    void photo(GuiGraphics g,String url,int x,int y,int w,int h){PhotoClient.preview(g,url,x,y,w,h);}

    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float delta) {
        // Phone frames may be taken over entirely by PhoneMotion.tick, and otherwise the layout is
        // refreshed every frame.
        if(this.isPhone()){if(PhoneMotion.tick(this))return;this.astra$phonePanel$layout();}
        PhoneBackground.fillNonPhone(g,0,0,this.f_96543_,this.f_96544_,TerminalTheme.SCRIM,this.isPhone()); var pose = g.m_280168_(); pose.m_85836_(); pose.m_85837_(this.ox, this.oy, 0); pose.m_85841_(this.scale, this.scale, 1);
        // The canvas is then shifted right by the sidebar, so x 0 is the body's left edge,
        // matching mx.
        if(!this.isPhone()){CompanyCanvas.panelShell(g,0,0,this.viewportWidth()+this.sidebarWidth,this.logicalHeight,this);if(this.sidebarWidth>0)CorporateWorkspaceNavigation.drawSidebar(g,this.f_96547_,this.contextCompany(),this.sidebarWidth,this.logicalHeight,this);pose.m_85837_(this.sidebarWidth,0,0);}
        // In scrolling mode draw runs twice. The first pass is unshifted and clipped to the header
        // band. The second, with bodyPass set, is shifted by both offsets and clipped to the body,
        // and it measures content height. Widgets are then repositioned against the new height,
        // and the footer and scrollbars are drawn last.
        if(this.scrolls()){this.clipContent(g,0,58);this.draw(g);g.m_280618_();this.clipContent(g,58,this.bodyBottom());pose.m_85836_();pose.m_85837_(-this.horizontalOffset,-this.bodyOffset,0);this.bodyPass=true;this.draw(g);for(var item:this.captions)this.text(g,item[0],Integer.parseInt(item[1]),Integer.parseInt(item[2]),Integer.parseInt(item[3]),MUTED);this.bodyPass=false;pose.m_85849_();g.m_280618_();this.positionBody();this.footer(g,this.bodyFooter);if(this.bodyMaximum()>0)TerminalUi.scroll(g,this.viewportWidth()-7,58,this.bodyBottom()-58,this.bodyOffset,this.bodyBottom()-58,this.bodyBottom()-58+this.bodyMaximum());this.renderHorizontalBar(g);}else{this.draw(g);for(var item:this.captions)this.text(g,item[0],Integer.parseInt(item[1]),Integer.parseInt(item[2]),Integer.parseInt(item[3]),MUTED);}
        // In narrow mode body widgets are rendered under the body clip, and they receive a far-off
        // pointer when the real one is outside the body so they show no hover. Header widgets
        // render unclipped.
        var renderMx=(int)this.mx(mouseX);var renderMy=(int)this.my(mouseY);if(this.narrow()){this.clipContent(g,58,this.bodyBottom());for(var widget:this.bodyPositions.keySet())widget.m_88315_(g,this.inBody(renderMx,renderMy)?renderMx:-10000,this.inBody(renderMx,renderMy)?renderMy:-10000,delta);g.m_280618_();for(var widget:this.m_6702_())if(widget instanceof AbstractWidget fixed&&!this.bodyPositions.containsKey(fixed))fixed.m_88315_(g,renderMx,renderMy,delta);}else super.m_88315_(g,renderMx,renderMy,delta);
        // Tooltip priority is the horizontal bar hint first, then the full status line over the
        // footer band, then the full label of a hovered visible button whose text is wider than
        // its width minus 20.
        if(this.onHorizontalBar(renderMx,renderMy))g.m_280557_(this.f_96547_,Component.m_237113_("拖动横向滚动条，或按住 Shift 滚轮查看右侧内容"),renderMx,renderMy); else if(!this.status.isBlank()&&renderMy>=(this.isPhone()?359:this.logicalHeight-43)) g.m_280557_(this.f_96547_, Component.m_237113_(this.status), renderMx, renderMy);
        else for (var child : this.m_6702_()) if (child instanceof Button button && button.f_93624_ && (!this.bodyPositions.containsKey(button) || this.inBody(renderMx,renderMy)) && renderMx >= button.m_252754_() && renderMx < button.m_252754_() + button.m_5711_() && renderMy >= button.m_252907_() && renderMy < button.m_252907_() + button.m_93694_() && this.f_96547_.m_92895_(button.m_6035_().getString()) > button.m_5711_() - 20) { g.m_280557_(this.f_96547_, button.m_6035_(), renderMx, renderMy); break; }
        pose.m_85849_();
    }
    /**
     * Undoes the origin and scale, then subtracts the sidebar to match the shift applied in
     * render. For example, ox 35, scale 1 and sidebar 144 map mouseX 200 to 21.
     */
    double mx(double mouseX) { return (mouseX - this.ox) / this.scale - this.sidebarWidth; }
    double my(double mouseY) { return (mouseY - this.oy) / this.scale; }
    /**
     * Press order is phone blocking, then the horizontal bar, then the vertical scrollbar strip
     * (the rightmost 12 units of the body), then widgets. If the focused element is no longer a
     * child afterwards, it is cleared.
     */
    @Override public boolean m_6375_(double mouseX, double mouseY, int button) { if(this.astra$phonePanel$input())return true; if(button==0&&this.onHorizontalBar(this.mx(mouseX),this.my(mouseY))){this.horizontalDragging=true;this.dragHorizontal(this.mx(mouseX));return true;}if (this.scrolls() && button == 0 && this.bodyMaximum() > 0 && this.mx(mouseX) >= this.viewportWidth() - 12 && this.mx(mouseX) < this.viewportWidth() && this.my(mouseY) >= 58 && this.my(mouseY) < this.bodyBottom()) { this.bodyDragging = true; this.dragBody(this.my(mouseY)); return true; } var clicked = this.clickVisible(this.mx(mouseX), this.my(mouseY), button); if (this.m_7222_() != null && !this.m_6702_().contains(this.m_7222_())) { this.m_7522_(null); this.m_7897_(false); } return clicked; }
    /**
     * A release that ends a scrollbar drag is consumed and never reaches the widgets.
     */
    @Override public boolean m_6348_(double mouseX, double mouseY, int button) { if(this.astra$phonePanel$input())return true; if(this.horizontalDragging){this.horizontalDragging=false;return true;}if (this.bodyDragging) { this.bodyDragging = false; return true; } return super.m_6348_(this.mx(mouseX), this.my(mouseY), button); }
    /**
     * Drag deltas are divided by scale so widgets receive logical units.
     */
    @Override public boolean m_7979_(double mouseX, double mouseY, int button, double dx, double dy) { if(this.astra$phonePanel$input())return true; if(this.horizontalDragging&&button==0){this.dragHorizontal(this.mx(mouseX));return true;}if (this.bodyDragging && button == 0) { this.dragBody(this.my(mouseY)); return true; } return super.m_7979_(this.mx(mouseX), this.my(mouseY), button, dx / this.scale, dy / this.scale); }
    /**
     * With Shift held over the body, or over the bar, the wheel scrolls horizontally by 40;
     * otherwise it scrolls the body by 26. Upward input lowers the offset.
     */
    @Override public boolean m_6050_(double mouseX, double mouseY, double direction) { if(this.astra$phonePanel$input())return true; if(direction!=0&&this.horizontalMaximum()>0&&(this.onHorizontalBar(this.mx(mouseX),this.my(mouseY))||this.inBody(this.mx(mouseX),this.my(mouseY))&&Screen.m_96638_())){this.horizontalScroll((int)-Math.copySign(40,direction));return true;}if(direction!=0&&this.scrolls()&&this.inBody(this.mx(mouseX),this.my(mouseY))){this.bodyScroll((int)-Math.copySign(26,direction));return true;}return super.m_6050_(this.mx(mouseX), this.my(mouseY), direction); }
    /**
     * Keys 266 and 267 page by bodyBottom − 84, which is the body height minus 26, so consecutive
     * pages overlap. They are skipped while an EditBox has focus. On the phone all keys are
     * swallowed, and key 256 closes the current app.
     */
    @Override public boolean m_7933_(int key, int scan, int mods) { if(this.astra$phonePanel$input()){if(key==256)PhoneMotion.closeCurrent();return true;}if (this.scrolls() && !(this.m_7222_() instanceof EditBox) && (key == 266 || key == 267)) { this.bodyScroll((key == 266 ? -1 : 1) * (this.bodyBottom() - 84)); return true; } return super.m_7933_(key, scan, mods); }
    @Override public boolean m_6913_() { return true; } @Override public boolean m_7043_() { return false; }
    /**
     * Returning shows the parent screen, unless phone input is blocked.
     */
    @Override public void m_7379_() { if(this.astra$phonePanel$input())return; if (this.f_96541_ != null) this.f_96541_.m_91152_(this.parent); }
    private void astra$phonePanel$layout(){if(this.isPhone()){this.scale=PhoneMotion.scale(this);this.ox=PhoneMotion.left(this,scale);this.oy=PhoneMotion.top(this,scale);}}
    /**
     * Refreshes the phone layout before asking PhoneMotion, so the blocking check sees current
     * coordinates.
     */
    private boolean astra$phonePanel$input(){this.astra$phonePanel$layout();if(this.isPhone())return PhoneMotion.blockInput(this);return false;}
    private static EditBox astra$phonePanel$inputBox(Font font,int x,int y,int width,int height,String label,boolean phone){if(phone)return PhoneUi.input(font,x,y,width,height,label);return TerminalUi.input(font,x,y,width,height,label);}
    @Override public boolean m_5534_(char character, int modifiers) { if(this.astra$phonePanel$input()) return true; return super.m_5534_(character,modifiers); }

    // 条目是选择控件，标题与说明交给 text helper 绘制。
    private final class EntryButton extends TerminalButtonBase {
        /**
         * The message combines title and detail. The action runs on every press, because no
         * enabled check is made here.
         */
        final String title,detail; final boolean selected; EntryButton(int x,int y,int width,int height,String title,String detail,boolean selected,Runnable action){super(x,y,width,height,Component.m_237113_(title+" · "+detail),button->action.run(),f_252438_);this.title=title;this.detail=detail;this.selected=selected;}
        @Override public void m_7435_(SoundManager sounds){PhoneAudio.tap();}
        /**
         * A row is highlighted when selected, hovered or focused. The title is accented when
         * selected and the detail is drawn on a line below it. Both layouts end with the unread
         * mark in the top-right corner.
         */
        @Override protected void m_87963_(GuiGraphics g,int mx,int my,float delta){var x=m_252754_();var y=m_252907_();var width=m_5711_();var height=m_93694_();if(PanelScreen.this.isPhone()){if(selected||f_93622_||m_93696_())PhoneUi.rounded(g,x,y,width,height,5,PhoneUi.selection());PhoneUi.line(g,x+10,y+height-1,width-20);PanelScreen.this.text(g,title,x+10,y+6,width-20,selected?PhoneUi.ACCENT:PhoneUi.TEXT);PanelScreen.this.text(g,detail,x+10,y+height-PanelScreen.this.lineHeight()-5,width-20,PhoneUi.MUTED);CorporateUnreadPresentation.entryMark(PanelScreen.this,g,title,detail,m_252754_()+m_5711_()-6,m_252907_()+6);return;}TerminalUi.row(g,x,y,width,height,selected,f_93622_||m_93696_());PanelScreen.this.text(g,title,x+10,y+6,width-20,selected?GOLD:INK);PanelScreen.this.text(g,detail,x+10,y+8+PanelScreen.this.lineHeight(),width-20,MUTED);CorporateUnreadPresentation.entryMark(PanelScreen.this,g,title,detail,m_252754_()+m_5711_()-6,m_252907_()+6);} }
    private final class PanelButton extends TerminalButtonBase {
        /**
         * The action runs only while f_93623_ is set, so a disabled button does nothing even if it
         * is pressed programmatically.
         */
        final String label; boolean navigation,selected; PanelButton(int x, int y, int w, int h, String label, Runnable action) { super(x,y,w,h,Component.m_237113_(label),button->{if(button.f_93623_)action.run();},f_252438_);this.label=label; }
        @Override public void m_7435_(SoundManager sounds){PhoneAudio.tap();} @Override protected void m_87963_(GuiGraphics g,int mx,int my,float delta){var x=m_252754_();var y=m_252907_();var width=m_5711_();var height=m_93694_();
            // Labels starting with "●" are emphasised on the phone. On the terminal, "▶" is
            // emphasised as well.
            if(PanelScreen.this.isPhone()){PhoneUi.button(g,PanelScreen.this.f_96547_,x,y,width,height,this.label,this.f_93623_,this.f_93622_||m_93696_(),this.label.startsWith("●"));PhoneUi.mark(g,this.label,m_252754_()+m_5711_()-6,m_252907_()+6);return;}
            if(navigation){TerminalUi.tab(g,PanelScreen.this.f_96547_,x,y,width,height,label,f_93623_,f_93622_||m_93696_(),selected,TerminalUi.CYAN);PhoneUi.mark(g,this.label,m_252754_()+m_5711_()-6,m_252907_()+6);return;}
            TerminalUi.button(g,PanelScreen.this.f_96547_,x,y,width,height,this.label,this.f_93623_,this.f_93622_||this.m_93696_(),this.label.startsWith("●")||this.label.startsWith("▶"));PhoneUi.mark(g,this.label,x+width-6,y+6); }
    }
}
