/*
 * A computer-screen page that lists material-delivery tasks for one chosen issuer, lets the player
 * claim, preview then confirm a delivery, or cancel, and drafts new tasks with an exact item list.
 * Every server call goes through send, which records the action in last and adds the company;
 * update then reads the view and preview replies from s.data and uses last to react to a
 * successful publish. The mode field selects between the task list, the draft form and the item
 * list, and build, backdrop and draw all branch on it.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.ComputerScreen;
import cn.evtaro.deadworldeconomy.TaskMaterialDelivery;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class ComputerMaterialPage implements ComputerScreen.Page {
    final ComputerScreen s;
    static void register(){ComputerScreen.register("materials","物资交付","集团 / 政府实际收货","materials",ComputerMaterialPage::new);}
    /**
     * c is the issuer id sent with every request, sel the selected task id, group the group chosen
     * for a claim, and rid plus terms let repeated publishes of identical terms share one request
     * id.
     */
    String c = "AGRO", sel = "", mode = "list", group = "", rid = "", terms = "", last = "";
    /**
     * p pages the task list eight rows at a time and ip pages requirement rows six at a time; d
     * holds the last server view and preview the pending delivery preview, or null.
     */
    int p, ip, offset; boolean external=true, group4=false; JsonObject d = new JsonObject(), preview;
    /**
     * Boxes are rebuilt on every build, so typed text survives only once remember has copied it
     * into values, which box then uses as the initial text.
     */
    final Map<String,EditBox> boxes = new HashMap<>(); final Map<String,String> values = new HashMap<>();
    final List<TaskMaterialDelivery.Requirement> items = new ArrayList<>();
    ComputerMaterialPage(ComputerScreen s){ this.s=s; }
    public String title(){return "物资交付 · 真实收货工作台";}
    public void remember(){boxes.forEach((k,b)->values.put(k,b.m_94155_()));}
    String v(String k){return boxes.containsKey(k)?boxes.get(k).m_94155_():values.getOrDefault(k,"");}
    void box(String k,int x,int y,int w,String h,String d,int l){boxes.put(k,s.input(x,y,w,h,values.getOrDefault(k,d),l));}
    void send(String action, JsonObject b){last=action; b.addProperty("company",c); s.request("materials",action,b);}
    public void open(){send("view",new JsonObject());}
    JsonArray rows(){return ComputerScreen.array(d,"tasks");}
    /**
     * Returns an empty object when no row matches sel, and callers test size()==0 for that case.
     */
    JsonObject current(){for(var e:rows()) if(ComputerScreen.s(e.getAsJsonObject(),"id").equals(sel)) return e.getAsJsonObject(); return new JsonObject();}
    JsonObject identity(){var o=new JsonObject(); o.addProperty("task",sel); return o;}
    public void update(){
        if(s.data.has("view")) d=ComputerScreen.obj(s.data,"view");
        preview=s.data.has("preview")?ComputerScreen.obj(s.data,"preview"):null;
        // Clamps the page after the list shrinks: 17 rows give (17-1)/8 = 2, so pages 0 to 2; an
        // empty list gives 0.
        p=Math.min(p,Math.max(0,(rows().size()-1)/8));
        // When the selected task has vanished, the first row of the current page is selected
        // instead, or nothing if the list is empty.
        if(current().size()==0) sel=rows().isEmpty()?"":ComputerScreen.s(rows().get(p*8).getAsJsonObject(),"id");
        // Only a successful publish returns to the list and clears the draft, terms and rid, so
        // the next draft gets a new request id.
        if(ComputerScreen.flag(s.data,"okay")&&last.equals("publish")){mode="list"; values.clear(); boxes.clear(); items.clear(); terms=""; rid="";}
        // Clearing last stops a later okay flag from being read as a reply to an older publish.
        last="";
    }
    /**
     * The picker callback first drops the entry being edited, then replaces any entry with the
     * same item or appends one, capped at 16 entries; editing an entry to an item already listed
     * therefore merges the two.
     */
    void pick(TaskMaterialDelivery.Requirement old){s.push("materials",new ComputerMaterialPicker(s,c,old,r->{if(old!=null)items.remove(old); int found=-1; for(int i=0;i<items.size();i++) if(items.get(i).item().equals(r.item())) found=i; if(found>=0)items.set(found,r); else if(items.size()<16)items.add(r); else s.status("最多配置 16 种准确物资");}));}
    public void build(){boxes.clear();
        String[] ids={"AGRO","MEDIC","SALVAGE","SHELTER","GOVERNMENT"}; String[] names={"农业集团","生物集团","能源集团","重工集团","政府委托"};
        // Leaving a draft or item list to switch issuer needs confirmation, then every draft
        // field, page and preview is reset and a fresh view is requested.
        for(int i=0;i<5;i++){int cc=i; s.choice(126+i*100,68,94,names[i],c.equals(ids[i]),()->{if(!mode.equals("list")&&!s.confirm("change-source:"+ids[cc],"切换委托方并清空未发布草稿"))return; c=ids[cc]; mode="list"; values.clear(); boxes.clear(); items.clear(); d=new JsonObject(); group=sel=""; offset=0; ip=0; p=0; preview=null; open();});}
        if(!mode.equals("list")){buildDraft(); return;}
        // Choosing a row drops any preview and chosen group, because both belong to the previously
        // selected task.
        for(int i=0;i<Math.min(8,rows().size()-p*8);i++){var row=rows().get(p*8+i).getAsJsonObject(); String id=ComputerScreen.s(row,"id"); s.row(126,102+i*25,191,ComputerScreen.s(row,"description"),id.equals(sel),()->{sel=id; preview=null; group=""; offset=0; ip=0; s.rebuild();});}
        s.button(126,315,75,"上一页",p>0,()->{p--;s.rebuild();}); s.button(209,315,75,"下一页",(p+1)*8<rows().size(),()->{p++;s.rebuild();});
        s.button(324,315,103,"发布物资委托",ComputerScreen.flag(d,"canPublish"),()->{mode="draft";s.rebuild();});
        // Requirement pages hold six rows: seven requirements give (7+5)/6 = 2 pages, and ip is
        // clamped to the last page.
        JsonObject t=current(); if(t.size()==0) return; s.button(290,315,32,"条款",true,this::termsPage); TaskMaterials plan=plan(); int pages=plan==null?1:Math.max(1,(plan.requirements.size()+5)/6); ip=Math.min(ip,pages-1); s.button(330,283,32,"‹",ip>0,()->{ip--;s.rebuild();}); s.button(369,283,32,"›",ip+1<pages,()->{ip++;s.rebuild();});
        // Each press moves to the next group id through cycleGroup.
        if(ComputerScreen.flag(t,"groupAllowed")&&ComputerScreen.flag(t,"canClaim")) s.button(410,283,211,group.isBlank()?"个人领取 · 可选小组":"已选小组 · 点击切换",true,this::cycleGroup);
        // Only one action button appears, in priority order: confirm the pending preview with its
        // token, request a preview, claim, or cancel.
        if(preview!=null) s.button(436,315,188,"确认本次物资扣取",true,()->{var b=new JsonObject(); b.addProperty("token",ComputerScreen.s(preview,"token")); send("confirm",b);});
        else if(ComputerScreen.flag(t,"canSubmit")) s.button(436,315,188,"提交物品 · 先预览",true,()->send("preview",identity()));
        else if(ComputerScreen.flag(t,"canClaim")) s.button(436,315,188,"确认领取委托",true,()->{if(s.confirm("claim:"+c+sel+group,"按所选个人或小组接取此物资委托")){var b=identity(); b.addProperty("group",group); send("claim",b);}});
        else if(ComputerScreen.flag(t,"canCancel")) s.button(436,315,188,"撤销并按规则结算",true,()->{if(s.confirm("cancel:"+sel+rows(),"本次承接已交新货则剩余报酬补偿；未交新货则退回出资方，历史已交货款保留")){var b=identity(); b.addProperty("revision",ComputerScreen.n(d,"revision")); b.addProperty("reason","发布方在电脑端确认撤销"); send("cancel",b);}});
    }
    void buildDraft(){ if(mode.equals("items")){
        s.button(126,101,113,"返回发布参数",true,()->{mode="draft";s.rebuild();});
        // Adding is disabled at 16 entries, and ip is clamped after removals shrink the list.
        s.button(476,101,148,"搜索添加准确物品",items.size()<16,()->pick(null)); ip=Math.min(ip,Math.max(0,(items.size()-1)/6));
        // idx is captured per row so each remove button deletes its own entry by index.
        for(int i=0;i<Math.min(6,items.size()-ip*6);i++){int idx=ip*6+i; var r=items.get(idx); s.button(149,140+i*26,398,MaterialItemCatalog.decode(r.item()).m_41786_().getString()+" × "+r.count(),true,()->pick(r)); s.button(555,140+i*26,69,"移除",true,()->{items.remove(idx);s.rebuild();});}
        s.button(126,315,72,"上一页",ip>0,()->{ip--;s.rebuild();}); s.button(206,315,72,"下一页",(ip+1)*6<items.size(),()->{ip++;s.rebuild();});
    } else { box("description",126,120,498,"具体物资与交付目标","",800); box("reward",126,174,156,"报酬 CR","100",13); box("minutes",296,174,156,"接取分钟 / 0不限","1440",5); box("contribution",466,174,158,"任职贡献点","0",5); box("publicMinutes",126,224,156,"公开分钟 / 0不限","0",5); s.choice(296,224,156,external?"面向全部玩家":"仅本集团员工",external,()->{external=!external;s.rebuild();}); s.choice(466,224,158,group4?"允许已确认分配的小组":"只限个人领取",group4,()->{group4=!group4;s.rebuild();}); s.button(126,256,243,"配置准确物资 · "+items.size()+" 种",true,()->{remember(); mode="items"; ip=0; s.rebuild();}); s.button(126,315,119,"返回委托列表",true,()->{mode="list";s.rebuild();}); }
    // The publish button shows in both draft and items modes and needs at least one item plus the
    // server's canPublish flag.
    s.button(409,315,215,"确认发布并预留奖励",!items.isEmpty()&&ComputerScreen.flag(d,"canPublish"),this::publish); }
    /**
     * A non-numeric or out-of-range number makes a parse call throw, which the catch turns into a
     * status message with nothing sent; contribution is forced to 0 for tasks open to all players,
     * and terms is built before revision, requestId and publishPermit are added, so those do not
     * affect whether rid is renewed.
     */
    void publish(){try{remember(); JsonObject b=new JsonObject(); b.addProperty("description",values.getOrDefault("description","")); b.addProperty("reward",Long.parseLong(values.getOrDefault("reward","100"))); b.addProperty("minutes",Integer.parseInt(values.getOrDefault("minutes","1440"))); b.addProperty("publicMinutes",Integer.parseInt(values.getOrDefault("publicMinutes","0"))); b.addProperty("contribution",external?0:Integer.parseInt(values.getOrDefault("contribution","0"))); b.addProperty("external",external); b.addProperty("group",group4); b.add("requirements",CorporateViewJson.GSON.toJsonTree(items)); /* the request id is renewed only when the terms change, so repeated confirms of the same terms reuse it */ String t=c+b; if(!t.equals(terms)){terms=t; rid=UUID.randomUUID().toString();} if(s.confirm("publish:"+terms,"集团公账预留 "+b.get("reward").getAsString()+" CR；按所列准确物资实际收齐后结算")){b.addProperty("revision",ComputerScreen.n(d,"revision")); b.addProperty("requestId",rid); b.addProperty("publishPermit",ComputerScreen.s(d,"publishPermit")); send("publish",b);}} catch(RuntimeException e){s.status("请核对正整数金额、期限和准确物资数量");}}
    /**
     * Choices are no group plus every group led by the current actor; with choices "" and g1, g1
     * wraps back to "", and an unknown group gives index -1, which maps to "".
     */
    void cycleGroup(){List<String> choices=new ArrayList<>(List.of("")); for(var e:ComputerScreen.array(d,"groups")){var o=e.getAsJsonObject(); if(ComputerScreen.s(o,"leader").equals(ComputerScreen.s(d,"actor"))) choices.add(ComputerScreen.s(o,"id"));} group=choices.get((choices.indexOf(group)+1)%choices.size()); s.rebuild();}
    /**
     * The task is deep-copied when the page opens, so later view updates do not change it; each
     * wheel notch scrolls three lines, and draw clamps off so eleven lines stay in view.
     */
    void termsPage(){JsonObject t=current().deepCopy(); s.push("materials",new ComputerScreen.Page(){int off; public String title(){return "物资委托 · 期限与结算条款";} public void open(){} public void build(){s.button(126,315,148,"返回交付工作台",true,s::returnPage);} public void backdrop(GuiGraphics g){s.panel(g,122,98,506,210);} public void scroll(double x){off=Math.max(0,off+(x>0?-3:3));} public void draw(GuiGraphics g){TaskTime time=CorporateViewJson.GSON.fromJson(t.get("timing"),TaskTime.class); String txt=ComputerScreen.s(t,"description")+"\n"+TaskTime.describe(time,System.currentTimeMillis())+"\n剩余报酬 "+ComputerScreen.n(t,t.has("payable")?"payable":"reward")+" CR\n"+TaskTime.partialDescription(time)+"\n只收主背包的准确型号；多余、装备及副手物品不收。领取不授予任职或基地进入权限。\n本次承接已收新货后发布方撤销，未付剩余报酬补偿承接者；未交新货则退回出资方。历史报酬不重复发放。";List<FormattedCharSequence> l=s.font().m_92923_(Component.m_237113_(txt),480);off=Math.min(off,Math.max(0,l.size()-11)); for(int i=0;i<Math.min(11,l.size()-off);i++)g.m_280648_(s.font(),l.get(i+off),133,109+i*17,ComputerScreen.TEXT); if(l.size()>11)s.text(g,"滚轮阅读全文",296,319,310,ComputerScreen.MUTED);}});}
    /**
     * A pending preview's materials take precedence over the task's own, so delivered counts shown
     * are those the preview reports.
     */
    TaskMaterials plan(){JsonElement e=preview==null?current().get("materials"):preview.get("materials"); return e==null?null:CorporateViewJson.GSON.fromJson(e,TaskMaterials.class);}
    public void backdrop(GuiGraphics g){if(!mode.equals("list"))s.panel(g,122,98,506,210); else {s.panel(g,122,98,199,210); s.panel(g,325,98,303,210);}}
    public void draw(GuiGraphics g){if(mode.equals("draft")){s.text(g,"任务标题及具体交付条件",126,103,490,ComputerScreen.MUTED); s.text(g,"报酬 CR                 接取分钟 / 0不限         任职贡献点",126,155,490,ComputerScreen.MUTED); s.text(g,"公开分钟 / 0不限",126,207,156,ComputerScreen.MUTED); s.wrap(g,"离线继续计时。限时任务按发布时部分交付规则结算；已入库物资不退不复制。",383,250,236,3,ComputerScreen.MUTED);return;}
        if(mode.equals("items")){for(int i=0;i<Math.min(6,items.size()-ip*6);i++) g.m_280480_(MaterialItemCatalog.decode(items.get(ip*6+i).item()),126,143+i*26); if(items.isEmpty())s.empty(g,137,150,473,123,"cargo","为交付定义准确型号","搜索现有物品和 JEI 变体，再核对数量；不生成或修改背包物品。");return;}
        JsonObject t=current(); int x=330,w=290; if(t.size()==0){s.empty(g,x+6,123,w-12,169,"cargo","物资需求，从这里汇集","选择委托方查看真实订单。领取不授予集团员工身份或基地通行权。");return;}
        s.text(g,ComputerScreen.n(t,t.has("payable")?"payable":"reward")+" CR · "+CorporateComputerPages.state(ComputerScreen.s(t,"status")),x,107,w,ComputerScreen.ACCENT); s.text(g,ComputerScreen.s(t,"description"),x,129,w,ComputerScreen.TEXT); s.text(g,TaskTime.compact(CorporateViewJson.GSON.fromJson(t.get("timing"),TaskTime.class),System.currentTimeMillis()),x,150,w,ComputerScreen.MUTED); s.text(g,"准确型号                 已交 / 需求   本次",x,173,w,ComputerScreen.MUTED);
        // Rows use idx into requirements, delivered and the preview's quantities alike, which
        // assumes the three arrays share order and length.
        TaskMaterials plan=plan(); if(plan!=null) for(int i=0;i<Math.min(6,plan.requirements.size()-ip*6);i++){int idx=ip*6+i; var r=plan.requirements.get(idx); int yy=193+i*14; s.text(g,MaterialItemCatalog.decode(r.item()).m_41786_().getString(),x,yy,166,ComputerScreen.TEXT); s.text(g,plan.delivered.get(idx)+" / "+r.count(),x+171,yy,75,ComputerScreen.MUTED); s.text(g,preview==null?"—":ComputerScreen.array(preview,"quantities").get(idx).getAsString(),x+251,yy,39,ComputerScreen.ACCENT);} }
}
