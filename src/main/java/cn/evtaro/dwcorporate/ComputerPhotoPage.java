/*
 * Client page for the private photo album. It lists saved images, previews one, imports a local
 * PNG/JPEG and uploads it, and can return a chosen id to another program. register installs the
 * standalone album and the image hooks: select opens the album with a callback, and view opens a
 * read-only viewer for one id. Server replies reach update, which branches on the reply's kind,
 * while tick sends an upload as a chain of 12,000-byte Base64 parts, each sent only once no
 * request is pending. authorized names the id whose image may be drawn, and local holds the
 * imported image until a saved reply for it arrives.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.ComputerScreen;
import cn.evtaro.deadworldeconomy.ComputerUi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

final class ComputerPhotoPage implements ComputerScreen.Page{
    static void register(){ComputerScreen.register("photos","私人相册","图片与文件导入","photos",s->new ComputerPhotoPage(s,null,""));ComputerScreen.images(new ComputerScreen.Images(){@Override public void select(ComputerScreen s,Consumer<String>callback){s.push("photos",new ComputerPhotoPage(s,callback,""));}@Override public void view(ComputerScreen s,String id){if(PhotoStore.validId(id))s.push("photos",new ComputerPhotoPage(s,null,id));}});}
    /**
     * offset is the next byte of local to upload and only moves forward on a matching progress
     * reply. closed makes a late import callback return without touching the page.
     */
    final ComputerScreen screen;final Consumer<String>callback;final String readOnlyId;JsonArray album=new JsonArray();String selected="",authorized="",pathText="";EditBox pathBox;PhotoClient.Capture local;boolean pathMode,importing,uploading,closed;int page,offset;long lastPart;
    ComputerPhotoPage(ComputerScreen screen,Consumer<String>callback,String readOnlyId){this.screen=screen;this.callback=callback;this.readOnlyId=readOnlyId;}
    @Override public String title(){return readOnlyId.isEmpty()?"私人相册 · 图片工作台":"";}
    boolean readOnly(){return !readOnlyId.isEmpty();}
    @Override public void remember(){if(pathBox!=null)pathText=pathBox.m_94155_();}
    void send(String action,JsonObject t){screen.request("photos",action,t);}
    JsonObject id(String value){JsonObject o=new JsonObject();o.addProperty("id",value);return o;}
    /**
     * Does nothing while an upload or import is running. A read-only viewer requests its single
     * image instead of the list.
     */
    @Override public void open(){if(uploading||importing)return;if(readOnly())fetch(readOnlyId);else send("list",new JsonObject());}
    /**
     * Invalid ids send nothing. authorized is cleared before the request so the previous image is
     * not drawn while the new one loads.
     */
    void fetch(String id){if(!PhotoStore.validId(id))return;selected=id;authorized="";send("get",id(id));}
    /**
     * The page index is clamped in case the album shrank. A progress offset is accepted only if it
     * moves forward and stays within the image, for example 12000 and then 24000; anything else
     * stops the upload. Image parts are bounded twice, at 540,000 Base64 characters and 400,000
     * decoded bytes. Any other reply that arrives during an upload pauses it.
     */
    @Override public void update(){String kind=ComputerScreen.s(screen.data,"kind"),id=ComputerScreen.s(screen.data,"id");if(screen.data.has("album"))album=ComputerScreen.array(screen.data,"album").deepCopy();page=Math.min(page,Math.max(0,(album.size()-1)/9));if(kind.equals("saved")){uploading=false;offset=0;authorized=id;selected=id;if(local!=null&&local.id().equals(id))local=null;}else if(kind.equals("progress")&&local!=null&&local.id().equals(id)){int next=(int)ComputerScreen.n(screen.data,"offset");if(next>offset&&next<=local.bytes().length)offset=next;else{uploading=false;screen.status("上传进度异常，请重新打开相册核对");}}else if(kind.equals("part")&&selected.equals(id)){String encoded=ComputerScreen.s(screen.data,"bytes");if(encoded.length()>540_000){screen.status("图片响应超出限制");return;}try{byte[]bytes=Base64.getDecoder().decode(encoded);if(bytes.length>400_000)throw new IllegalArgumentException();authorized=id;PhotoClient.computerImage(id,bytes);}catch(RuntimeException e){authorized="";screen.status("图片响应无效");}}else if(kind.equals("error")){uploading=false;authorized="";}else if(uploading){uploading=false;screen.status("上传未获确认，已暂停；请刷新相册核对后重试");}}
    /**
     * Sends at most one part every 160 ms, and only while no request is pending. Reaching the end
     * without a saved reply stops the upload instead of resending. A 30,000-byte image goes as
     * bytes 0-12,000, 12,000-24,000 and 24,000-30,000.
     */
    @Override public void tick(){ if(!uploading||local==null||screen.pending()||System.currentTimeMillis()-lastPart<=160)return;if(offset>=local.bytes().length){uploading=false;screen.status("尚未取得保存回执，请刷新相册核对");return;}lastPart=System.currentTimeMillis();JsonObject t=id(local.id());t.addProperty("offset",offset);t.addProperty("total",local.bytes().length);t.addProperty("bytes",Base64.getEncoder().encodeToString(Arrays.copyOfRange(local.bytes(),offset,Math.min(local.bytes().length,offset+ComputerPhotos.PART))));send("upload",t); }
    /**
     * A new capture replaces and discards the previous unsaved one, and it is previewed at once
     * because it becomes both selected and authorized.
     */
    void choose(Path explicit){importing=true;screen.status("正在读取本地图片，尚未上传");PhotoClient.importComputer(screen,this,explicit,(capture,status)->{importing=false;if(closed)return;if(capture!=null){if(local!=null)PhotoClient.discardLocal(local.id());local=capture;selected=authorized=capture.id();pathMode=false;}screen.status(status);screen.rebuild();});screen.rebuild();}
    /**
     * Album rows show the one-based position and the image size, and they are disabled during an
     * import or upload.
     */
    @Override public void build(){pathBox=null;if(!readOnly()){screen.button(126,68,122,"选择本地图片",!importing&&!uploading,()->choose(null));screen.button(256,68,112,pathMode?"返回图片预览":"按路径导入",!importing&&!uploading,()->{pathMode=!pathMode;screen.rebuild();});screen.button(517,68,107,"刷新私人相册",!importing&&!uploading,this::open);for(int i=0;i<Math.min(9,album.size()-page*9);i++){var item=album.get(page*9+i).getAsJsonObject();String value=ComputerScreen.s(item,"id");String label=String.format(Locale.ROOT,"%02d",page*9+i+1)+" · "+ComputerScreen.n(item,"width")+"×"+ComputerScreen.n(item,"height");screen.control(126,102+i*23,151,23,label,"","",ComputerUi.Kind.ROW,selected.equals(value),!uploading&&!importing,()->fetch(value));}
            screen.button(126,315,71,"上一页",page>0&&!uploading,()->{page--;screen.rebuild();});screen.button(204,315,73,"下一页",(page+1)*9<album.size()&&!uploading,()->{page++;screen.rebuild();});
            // Surrounding double quotes are stripped, and relative paths are rejected with a
            // status message.
            if(pathMode){pathBox=screen.input(294,142,321,"PNG/JPEG 完整本地路径",pathText,4096);screen.button(294,181,175,"读取此文件并预览",!importing&&!uploading,()->{remember();try{String text=pathText.strip();if(text.startsWith("\"")&&text.endsWith("\"")&&text.length()>1)text=text.substring(1,text.length()-1);Path path=Path.of(text);if(!path.isAbsolute())throw new IllegalArgumentException();choose(path);}catch(RuntimeException e){screen.status("请输入单张 PNG/JPEG 的完整本地路径");}});}
            // Confirmation is keyed by the image id. Accepting restarts the upload at offset 0,
            // and tick then does the sending.
            if(local!=null)screen.button(294,315,164,uploading?"正在保存…":"保存到私人相册",!uploading&&!importing,()->{if(screen.confirm("upload:"+local.id(),"只上传当前预览图片，原文件留在本机")){offset=0;uploading=true;screen.rebuild();}});
            // Enabled only when the selection is authorized and present in the saved album, so an
            // unsaved local preview cannot be returned.
            if(callback!=null){screen.button(482,315,142,"选择此图片",!uploading&&!authorized.isBlank()&&album.asList().stream().anyMatch(e->ComputerScreen.s(e.getAsJsonObject(),"id").equals(selected)),()->{String id=selected;if(screen.returnPage()){callback.accept(id);screen.rebuild();}});}
        }else{screen.button(126,315,112,"返回原软件",true,screen::returnPage);screen.button(512,315,112,"重试",true,()->fetch(readOnlyId));}
    }
    @Override public void backdrop(GuiGraphics g){if(!readOnly()){screen.panel(g,122,98,159,212);}screen.panel(g,readOnly()?122:288,98,readOnly()?506:340,212);}
    /**
     * The texture is scaled uniformly to fit a w by 179 box and then centred. An 800×600 texture
     * in a 318-wide box uses min(318/800, 179/600) = min(0.3975, 0.298) = 0.298. The push and pop
     * keep that scale from affecting later drawing.
     */
    @Override public void draw(GuiGraphics g){int x=readOnly()?133:296,w=readOnly()?484:318;if(pathMode){screen.wrap(g,"只读取你主动选择的单张图片。支持 64 MiB 以内 PNG/JPEG，自动缩小，文件路径不会发到服务端。",x,218,w,4,ComputerScreen.MUTED);return;}if(authorized.isBlank()){screen.empty(g,x,112,w,166,"photo",readOnly()?"正在校验图片访问权限":"为你的记录加入画面",readOnly()?"只加载当前账户有权查看的附件。":"选择左侧照片，或从本机导入。电脑不提供实时拍照。");return;}PhotoClient.Texture texture=PhotoClient.textures.get(authorized);if(texture==null){screen.wrap(g,PhotoClient.failures.getOrDefault(authorized,"正在解码已授权图片…"),x,183,w,4,ComputerScreen.MUTED);return;}float scale=Math.min(w/(float)texture.width(),179f/texture.height());PoseStack pose=g.m_280168_();pose.m_85836_();pose.m_85837_(x+(w-texture.width()*scale)/2f,107+(179-texture.height()*scale)/2f,0.0);pose.m_85841_(scale,scale,1);g.m_280163_(texture.id(),0,0,0.0F,0.0F,texture.width(),texture.height(),texture.width(),texture.height());pose.m_85849_();screen.text(g,local!=null&&authorized.equals(local.id())?"本地预览 · 尚未上传":(readOnly()?"":"私人相册 · 分享前由你确认"),x,292,w,ComputerScreen.MUTED);}
    /**
     * Discards the unsaved capture and clears all album state; closed makes any pending import
     * callback return without acting.
     */
    @Override public void close(){closed=true;uploading=false;PhotoClient.cancelComputerImport(this);if(local!=null){PhotoClient.discardLocal(local.id());local=null;}album=new JsonArray();pathText="";authorized="";selected="";}
}
