/*
 * Shows the catalog's stickers six per page as buttons drawing cached previews. A tapped sticker
 * is sent by uploading its prepared PNG through PhotoClient under a fresh random id. Replies come
 * in through the static receive, which forwards to the current screen; only a reply whose id
 * equals expected counts. A saved reply returns to parent and hands the id to confirmedPhoto.
 * While expected is non-blank, one upload is in flight, and paging and further sends are blocked.
 * Preview textures are dropped by clearPreviews on page change and in m_7861_.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.PhoneAppExtensions;
import cn.evtaro.deadworldeconomy.TerminalButtonBase;
import cn.evtaro.deadworldeconomy.TerminalUi;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class StickerPickerScreen extends PanelScreen{
  /**
   * expected holds the id of the single upload awaiting a reply, blank when none, and submitted is
   * its send time for the 15-second notice. previews caches one Preview per entry id. failures
   * records ids whose preview threw, so buttons stop retrying every frame. subject and connection
   * are captured once for scope.
   */
  private final StickerCatalog.Catalog catalog=StickerCatalog.load();private final Consumer<String>confirmedPhoto;private final UUID subject;private final Object connection;private final Map<String,Preview>previews=new HashMap<>();private final Map<String,String>failures=new HashMap<>();private String expected="";private boolean finished,closed;private long submitted;private int page;
  /**
   * data keeps the prepared PNG, so send uploads exactly the bytes that were previewed.
   */
  private record Preview(ResourceLocation texture,StickerCatalog.Prepared data){}
  static void install(){PhoneAppExtensions.chatStickerPicker=StickerPickerScreen::open;}static void open(Screen previous,Consumer<String> confirmedPhoto){Minecraft.m_91087_().m_91152_(new StickerPickerScreen(previous, confirmedPhoto));}
  /**
   * subject is null when f_91074_ is null, and scope then always fails, so such a picker can never
   * send.
   */
  private StickerPickerScreen(Screen parent,Consumer<String> confirmedPhoto){super("Twitch 社区反应",540,520,parent,true);Minecraft client=Minecraft.m_91087_();subject=client.f_91074_==null?null:client.f_91074_.m_20148_();connection=client.m_91403_();this.confirmedPhoto=confirmedPhoto;}
  // The screen only acts while it is open, for the same player and the same connection it was opened with.
  private boolean scope(){Minecraft client=Minecraft.m_91087_();return !closed&&!finished&&client.f_91080_==this&&client.f_91074_!=null&&subject!=null&&subject.equals(client.f_91074_.m_20148_())&&connection!=null&&client.m_91403_()==connection;}
  /**
   * Lays out up to six entries from page*6: two columns by three rows on phone, three by two
   * otherwise. For example, phone slot 4 is column 0, row 2, at (23, 246). The paging buttons get
   * a false flag while an upload is pending or at the first or last page. change clamps page to
   * 0..(size-1)/6, so 13 entries allow pages 0 to 2, and clears previews before m_232761_.
   */
  @Override void build(){if(isPhone())phoneNav();int start=page*6;for(int i=0;i<6&&start+i<catalog.entries().size();i++){StickerCatalog.Entry entry=catalog.entries().get(start+i);int x=isPhone()?23+i%2*99:24+i%3*158,y=isPhone()?82+i/2*82:84+i/3*145;m_142416_(new StickerButton(entry,x,y,isPhone()?94:148,isPhone()?76:134));}int utilityY=isPhone()?333:logicalHeight-80;button(isPhone()?23:24,utilityY,70,22,"上一页", ()->change(-1),expected.isBlank()&&page>0);button(isPhone()?147:logicalWidth-94,utilityY,70,22,"下一页", ()->change(1),expected.isBlank()&&(page+1)*6<catalog.entries().size());}private void change(int delta){if(!expected.isBlank())return;clearPreviews();int highest=Math.max(0,(catalog.entries().size()-1)/6);page=Math.max(0,Math.min(highest,page+delta));m_232761_();}
  /**
   * (size+5)/6 rounds the page count up, at least 1, so 13 entries show 3 pages. A non-blank
   * status replaces the page indicator.
   */
  @Override void draw(GuiGraphics graphics){if(isPhone())phoneHeader(graphics,catalog.title(),"点图发送给当前好友");else heading(graphics,catalog.title(),"点图发送给当前好友","");if(catalog.entries().isEmpty())empty(graphics,23,100,isPhone()?194:logicalWidth-46,180,"",catalog.message(),"核准素材加入后会显示在这里"); String text=status.isBlank()?(catalog.entries().isEmpty()?"素材准备中":"第 "+(page+1)+" / "+Math.max(1,(catalog.entries().size()+5)/6)+" 页"):status;if(isPhone())text(graphics,text,23,364,194,GOLD);else footer(graphics,text);}
  /**
   * Returns the cached Preview, or prepares the entry, decodes its PNG into a NativeImage and
   * registers a DynamicTexture. If registration throws, the texture is closed and nothing is
   * cached; failures from prepare propagate unchanged.
   */
  private Preview preview(StickerCatalog.Entry entry)throws IOException{Preview old=previews.get(entry.id());if(old!=null)return old;StickerCatalog.Prepared data=StickerCatalog.prepare(entry);NativeImage image;try(ByteArrayInputStream input=new ByteArrayInputStream(data.png())){image=NativeImage.m_85058_(input);}DynamicTexture texture=new DynamicTexture(image);try{ResourceLocation id=Minecraft.m_91087_().m_91097_().m_118490_("astra_sticker",texture);Preview created=new Preview(id,data);previews.put(entry.id(),created);return created;}catch(RuntimeException e){texture.close();throw e;}}
  /**
   * Ignored out of scope or while another upload is pending. expected is set before uploadPhoto,
   * so even an immediate reply can match. Any exception resets expected so the user can retry, and
   * shows the message or a fallback when it is null.
   */
  private void send(StickerCatalog.Entry entry){if(!scope()||!expected.isBlank())return;try{StickerCatalog.Prepared data=preview(entry).data();expected=UUID.randomUUID().toString();submitted=System.currentTimeMillis();status="正在保存并发送表情…";PhotoClient.uploadPhoto(expected,data.png());}catch(Exception e){expected="";status="表情暂不可用："+Objects.toString(e.getMessage(),"图片处理失败");}}
  /**
   * Does nothing unless Minecraft.m_91087_().f_91080_ is a StickerPickerScreen. A RuntimeException
   * from response clears expected, so sending is unblocked, and sets a status.
   */
  static void receive(PhotoPackets.Reply reply){if(Minecraft.m_91087_().f_91080_ instanceof StickerPickerScreen screen)try{screen.response(reply);}catch(RuntimeException e){screen.status="发送未完成，请返回聊天查看回执";screen.expected="";}}
  /**
   * Replies with another id, or arriving out of scope, are dropped. error clears expected and
   * shows the server status or a fallback, while kinds other than error and saved keep waiting. On
   * saved, finished is set first so scope fails from then on. The id is copied before expected is
   * cleared, and confirmedPhoto runs only if parent is the current screen after m_91152_.
   */
  private void response(PhotoPackets.Reply reply){if(!scope()||expected.isBlank()||!expected.equals(reply.id()))return;if(reply.kind().equals("error")){expected="";status=reply.status().isBlank()?"服务器未接受这张表情":reply.status();return;}if(!reply.kind().equals("saved"))return;String id=expected;finished=true;expected="";Minecraft.m_91087_().m_91152_(parent);if(Minecraft.m_91087_().f_91080_==parent)confirmedPhoto.accept(id);}
  /**
   * Only changes the status text after 15 seconds; expected stays set, so sending remains blocked
   * until a matching reply.
   */
  @Override public void m_86600_(){super.m_86600_();if(!expected.isBlank()&&System.currentTimeMillis()-submitted>15_000L)status="仍在等待服务器保存；可返回，照片将只留在相册";}
  /**
   * clearPreviews also empties failures, so failed entries get another try after a page change. In
   * m_7861_, closed is set first so scope fails for any later reply.
   */
  private void clearPreviews(){TextureManager manager=Minecraft.m_91087_().m_91097_();for(Preview preview:previews.values())manager.m_118513_(preview.texture());previews.clear();failures.clear();}@Override public void m_7861_(){closed=true;clearPreviews();super.m_7861_();}
  /**
   * f_93623_ is recomputed every frame from expected and scope. The preview is scaled uniformly
   * into width-10 by height-24, keeping the bottom strip for the label. For example, a 512 by 288
   * sticker in a 148 by 134 button uses min(138/512, 110/288) = 0.2695, drawn about 138 wide and
   * centred. Any exception puts the entry in failures, whose text then replaces the label.
   */
  private final class StickerButton extends TerminalButtonBase{final StickerCatalog.Entry entry;StickerButton(StickerCatalog.Entry entry,int x,int y,int width,int height){super(x,y,width,height,Component.m_237113_(entry.label()),button->send(entry),f_252438_);this.entry=entry;}@Override protected void m_87963_(GuiGraphics graphics,int mouseX,int mouseY,float partialTick){int x=m_252754_(),y=m_252907_(),width=m_5711_(),height=m_93694_();f_93623_=expected.isBlank()&&scope();TerminalUi.row(graphics,x,y,width,height,false,f_93622_||m_93696_());if(!failures.containsKey(entry.id()))try{Preview preview=preview(entry);float factor=Math.min((width-10F)/preview.data().width(),(height-24F)/preview.data().height());PoseStack stack=graphics.m_280168_();stack.m_85836_();stack.m_85837_(x+(width-preview.data().width()*factor)/2F,y+4,0.0);stack.m_85841_(factor,factor,1F);RenderSystem.enableBlend();RenderSystem.defaultBlendFunc();graphics.m_280163_(preview.texture(),0,0,0F,0F,preview.data().width(),preview.data().height(),preview.data().width(),preview.data().height());RenderSystem.disableBlend();stack.m_85849_();}catch(Exception e){failures.put(entry.id(),"素材不可用");}StickerPickerScreen.this.text(graphics,failures.getOrDefault(entry.id(),entry.label()),x+5,y+height-16,width-10,PanelScreen.INK);}}
}
