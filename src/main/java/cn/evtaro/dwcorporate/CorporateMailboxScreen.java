package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.TerminalUi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

final class CorporateMailboxScreen extends PanelScreen {
    final String token;
    final boolean mobile;
    String symbol;
    JsonObject data=new JsonObject(); String filter="全部"; int page; long selected,refreshed; boolean busy;

    CorporateMailboxScreen(Screen parent,boolean mobile,String token,String symbol){super("集团邮箱",620,450,parent,true,true);this.mobile=mobile;this.token=token;this.symbol=symbol;status="正在连接本集团邮箱…";}
    static String str(JsonObject o,String k){return o.has(k)?o.get(k).getAsString():"";} static long num(JsonObject o,String k){return o.has(k)?o.get(k).getAsLong():0;}
    boolean flag(String k){return data.has(k)&&data.get(k).getAsBoolean();}boolean locked(){return !data.has("mailLocked")||flag("mailLocked");}
    void refresh(boolean open){refreshed=System.currentTimeMillis();send(open?"mail_open":"mail_refresh",0);}void send(String action,long id){CorporateMod.CHANNEL.sendToServer(new CorporatePackets.Action(token,mobile,symbol,num(data,"revision"),new CorporateService.Request(action,"","",0,0,0,0,id,"","")));}
    List<JsonObject> rows(){return DefenseMailPresentation.rows(data,filter,locked());}JsonObject current(){return rows().stream().filter(m->num(m,"id")==selected).findFirst().orElse(new JsonObject());}
    private int listPager(){return 138+Math.max(1,Math.min(6,rows().size()-page*6))*entryPitch()+8;}private int mailMeta(){return 145+wrapHeight(str(current(),"title"),288,2)+10;}private int mailBody(){return mailMeta()+lineHeight()+18;}private int readAction(){return mailBody()+wrapHeight(str(current(),"body"),288,5)+16;}private int serviceActions(){return readAction()+45;}private int contentBottom(){return Math.max(listPager()+32,serviceActions()+68);}
    void update(CorporatePackets.View view){JsonObject next=JsonParser.parseString(view.json()).getAsJsonObject();if(num(next,"revision")<num(data,"revision"))return;boolean context=data.size()>0&&(!str(next,"symbol").equals(str(data,"symbol"))||!str(next,"actor").equals(str(data,"actor")));data=next;if(context){selected=0;page=0;filter="全部";}BadgeClient.mailSnapshot(this);if(!str(next,"symbol").isBlank())symbol=str(next,"symbol");if(locked()){data.remove("mail");selected=0;page=0;}busy=false;refreshed=System.currentTimeMillis();status=!view.status().isBlank()?view.status():(locked()?"尚未入职或任职已变更，集团邮箱已锁定":"集团邮箱已同步");page=Math.min(page,Math.max(0,(rows().size()-1)/(isPhone()?4:6)));if(f_96541_!=null)m_232761_();}
    @Override void build(){if(isPhone()){buildPhone();return;}
        button(418,17,88,25,"一键已读",this::readAll,!locked());button(514,17,90,25,"刷新邮件",()->refresh(false));if(locked())return;
        String[] filters=DefenseMailPresentation.filters();for(int i=0;i<filters.length;i++){String current=filters[i];tab(16+i*74,70,67,24,current,current.equals(filter),()->{filter=current;page=0;selected=0;m_232761_();});}
        List<JsonObject> rows=rows();page=Math.max(0,Math.min(page,Math.max(0,(rows.size()-1)/6)));
        for(int i=0;i<6&&page*6+i<rows.size();i++){JsonObject mail=rows.get(page*6+i);entry(24,138+i*entryPitch(),244,entryHeight(),str(mail,"title"),(mail.get("read").getAsBoolean()?"已读":"未读")+" · "+DefenseMailPresentation.category(mail)+" · "+date(num(mail,"time")),selected==num(mail,"id"),()->{selected=num(mail,"id");m_232761_();});}
        button(24,listPager(),70,23,"上一页",()->{page--;selected=0;m_232761_();},page>0);button(198,listPager(),70,23,"下一页",()->{page++;selected=0;m_232761_();},(page+1)*6<rows.size());
        if(current().size()>0)button(300,readAction(),288,27,"阅读全文并标记已读",this::readCurrent);
        button(300,serviceActions(),288,25,"任务中心",()->{TaskScreen next=new TaskScreen(this,mobile,token,symbol,new JsonObject());f_96541_.m_91152_(next);next.refresh();});if(flag("canReviewJobs"))button(300,serviceActions()+35,138,25,"招聘收件箱",()->{CorporateJobsScreen next=new CorporateJobsScreen(this,mobile,token,symbol,new JsonObject());f_96541_.m_91152_(next);next.refresh();});button(450,serviceActions()+35,138,25,"主动辞职",()->f_96541_.m_91152_(new ResignationScreen(this,mobile,token,symbol,data)),flag("canResign"));contentEnd(contentBottom()+8);}
    @Override void draw(GuiGraphics g){if(isPhone()){drawPhone(g);return;}heading(g,"集团邮箱",str(data,"name")+" · "+BadgeClient.mailNumber(data,"unread")+" 封未读",symbol);if(locked()){empty(g,24,100,572,266,"shield","集团邮箱已锁定","入职后开放内部邮件；离职后不再显示原集团内容。");footer(g,status);return;}card(g,16,108,260,listPager()+32-108);card(g,288,108,316,readAction()+35-108);card(g,288,serviceActions()-8,316,76);TerminalUi.section(g,f_96547_,24,116,244,"邮件列表",rows().size()+" 封");JsonObject mail=current();if(mail.size()>0){text(g,DefenseMailPresentation.category(mail)+" / "+(mail.get("read").getAsBoolean()?"已读":"未读"),300,120,288,MUTED);wrap(g,str(mail,"title"),300,145,288,2,GOLD);text(g,date(BadgeClient.mailNumber(mail,"time"))+" · "+str(mail,"sender"),300,mailMeta(),288,MUTED);TerminalUi.line(g,300,mailMeta()+lineHeight()+8,288);wrap(g,str(mail,"body"),300,mailBody(),288,5,INK);}else empty(g,300,123,288,170,"mail",rows().isEmpty()?"暂无此类邮件":"选择一封邮件","列表中的未读标记对应具体通知。");if(rows().isEmpty())empty(g,24,148,244,192,"mail","收件箱为空","收到新通知后会自动同步。");text(g,page+1+" / "+Math.max(1,(rows().size()+5)/6),112,listPager()+4,75,MUTED);footer(g,status.isBlank()?"一键已读只清除阅读提醒，不会执行审批或付款。":status);}static String date(long ms){return DateTimeFormatter.ofPattern("MM-dd HH:mm").format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()));}
    void readAll(){DefenseMailPresentation.readVisible(this);m_232761_();}
    void readCurrent(){JsonObject mail=current();if(mail.size()==0||busy)return;busy=true;send("mail_read",selected);mail.addProperty("read",true);f_96541_.m_91152_(new TextReportScreen(this,str(mail,"title"),"分类："+DefenseMailPresentation.category(mail)+"\n时间："+date(num(mail,"time"))+"\n经办："+str(mail,"sender")+"\n\n"+str(mail,"body")));}
    void buildPhone(){phoneNav();if(locked())return;button(18,72,140,23,"分类："+filter,()->{filter=DefenseMailPresentation.nextFilter(filter);page=0;selected=0;m_232761_();});button(166,72,56,23,"刷新",()->refresh(false));List<JsonObject>rows=rows();page=Math.max(0,Math.min(page,Math.max(0,(rows.size()-1)/4)));for(int i=0;i<4&&page*4+i<rows.size();i++){JsonObject mail=rows.get(page*4+i);button(18,105+i*36,204,31,(mail.get("read").getAsBoolean()?"":"● ")+str(mail,"title"),()->{selected=num(mail,"id");readCurrent();});}button(18,253,52,21,"上一页",()->{page--;m_232761_();},page>0);button(170,253,52,21,"下一页",()->{page++;m_232761_();},(page+1)*4<rows.size());button(18,305,204,22,"一键已读",this::readAll);button(18,333,204,22,"办理本人辞职",()->f_96541_.m_91152_(new ResignationScreen(this,mobile,token,symbol,data)),flag("canResign"));}
    void drawPhone(GuiGraphics g){phoneHeader(g,"集团邮箱",str(data,"name"));phoneStatus(g);if(locked()){wrap(g,"尚未入职或任职已变更，不能查看集团内部邮件。应聘请前往企业名录。",18,110,204,6,MUTED);return;}text(g,"未读 "+BadgeClient.mailNumber(data,"unread")+" · 第 "+(page+1)+" 页",77,260,90,MUTED);wrap(g,rows().isEmpty()?"暂无此类邮件。人员、任务与薪酬通知会自动送达。":"点击邮件阅读全文；护卫审批在集团武装，其他审批到终端办理。",18,280,204,2,MUTED);}
    @Override public void m_86600_(){super.m_86600_();if(System.currentTimeMillis()-refreshed>=5000)refresh(false);}
}
