package cn.evtaro.dwcorporate;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class CorporateNoticeClient {
    static String company="AGRO";static final Map<String,CorporateNotices.Entry>rows=new LinkedHashMap<>();
    private static final Map<String,Long>PENDING=new LinkedHashMap<>();private static final Map<String,Long>SENT_AT=new HashMap<>();private static long next;
    // Entries already marked read locally stay hidden until the server sends a newer stamp.
    static void update(JsonObject root){var before=new LinkedHashMap<>(rows);rows.clear();var incoming=new HashSet<String>();for(var e:root.getAsJsonArray("notices")){var value=CorporateViewJson.GSON.fromJson(e,CorporateNotices.Entry.class);incoming.add(value.key());if(PENDING.getOrDefault(value.key(),-1L)<value.stamp()){rows.put(value.key(),value);PENDING.remove(value.key());SENT_AT.remove(value.key());}}
        for(var sent=new ArrayList<>(PENDING.keySet());sent.size()>0;){String key=sent.remove(sent.size()-1);if(!incoming.contains(key)){PENDING.remove(key);SENT_AT.remove(key);}}company=root.get("company").getAsString();if(!before.equals(rows)&&Minecraft.m_91087_().f_91080_ instanceof CorporateScreen s)s.noticesChanged();}
    public static boolean hasUnread(String key){return rows.containsKey(key);}public static void read(String key){var n=rows.get(key);if(n!=null){PENDING.put(key,n.stamp());SENT_AT.remove(key);rows.remove(key);}}public static int unreadMail(String company){return (int)rows.values().stream().filter(n->n.kind().equals("mail:"+company)).count();}
    public static int readAll(){int size=rows.size();for(String key:new ArrayList<>(rows.keySet()))read(key);return size;}public static void readMailbox(String mailbox){for(String key:new ArrayList<>(rows.keySet()))if(key.startsWith("mail:"+mailbox+":"))read(key);}
    private static String clean(String text){return text.replace("●","").replace("▶","").replace("[","").replace("]","").replaceFirst("^·\\s*","").strip();}
    private static boolean highVolumeChannel(String cleaned,CorporateNotices.Entry n){return n.kind().equals("chat:channel")&&(cleaned.equals("集团通讯")||cleaned.equals("通讯频道")||cleaned.equals("集团频道"));}
    static boolean badge(String raw){Boolean defense=CorporateDefenseChannels.badgeOverride(raw);if(defense!=null)return defense;int scopedMail=CorporateUnreadPresentation.scopedBadge(raw);if(scopedMail!=-1)return scopedMail!=0;String text=clean(raw);if(Minecraft.m_91087_().f_91080_ instanceof Scope scope){Boolean contextual=scope.noticeBadge(text);if(contextual!=null)return contextual;}if(text.equals("主屏幕"))return!rows.isEmpty();for(var n:rows.values()){if(CorporateDefenseChannels.ordinaryMail(n.kind())&&(text.equals("集团邮箱")||text.equals("全部")||text.equals("未读")||text.equals(n.kind().substring(5))||text.endsWith(n.label())))return true;if(n.kind().startsWith("task:")&&(Set.of("任务","任务中心").contains(text)||text.equals("我的任务")&&n.kind().equals("task:mine")||text.contains("任务池")&&n.kind().equals("task:pool")||text.equals("管理验收")&&n.kind().equals("task:review")||text.matches(Pattern.quote(n.label())+"(?:\\s.*| ·.*)")))return true;if(n.kind().startsWith("chat:")&&!highVolumeChannel(text,n)&&(text.equals("集团通讯")||text.equals("通讯频道")||text.equals("集团频道")&&n.kind().equals("chat:channel")||text.equals("同事私聊")&&n.kind().equals("chat:private")||text.equals(n.label())&&n.kind().equals("chat:private")&&Minecraft.m_91087_().f_91080_ instanceof CorporateChatScreen))return true;if(n.kind().equals("jobs")&&(text.equals("企业名录")||text.contains("应聘")||text.equals("招聘收件箱")||text.equals("我的回执")||text.equals("我的邮件")))return true;if(n.kind().equals("security:strategic")&&(text.equals("战略武装")||text.contains("紧急军团")))return true;if(n.kind().equals("board")&&(text.equals("董事会")||text.startsWith("提案 "+n.label()+" ·")))return true;if(n.kind().startsWith("security")&&(text.equals("集团武装")||text.contains("申请审核")||text.contains("我的申请")||text.equals("待审核")||text.equals("审批")||text.equals("进度")))return true;}return false;}
    static int badgeColor(String raw){String text=clean(raw);if(badge(raw))return 0xFFE3424D;for(var n:rows.values())if(highVolumeChannel(text,n))return 0xFF527FBC;return 0;}
    // Acknowledges locally read notices in small batches, resending an entry at most every 2 seconds.
    @SubscribeEvent public void tick(TickEvent.ClientTickEvent event){if(event.phase!=TickEvent.Phase.END||PENDING.isEmpty()||System.currentTimeMillis()<next)return;if(Minecraft.m_91087_().f_91074_==null)return;long now=System.currentTimeMillis();next=now+220;var ids=new JsonArray();for(var entry:PENDING.entrySet()){if(ids.size()>=12)break;if(now-SENT_AT.getOrDefault(entry.getKey(),0L)<2000)continue;var pair=new JsonArray();pair.add(entry.getKey());pair.add(entry.getValue());if(ids.toString().length()+pair.toString().length()>1100)break;ids.add(pair);SENT_AT.put(entry.getKey(),now);}if(ids.isEmpty())return;
        String company=CorporateNoticeClient.company.isBlank()?"AGRO":CorporateNoticeClient.company;CorporateMod.CHANNEL.sendToServer(new CorporatePackets.Action("notices",true,company,-1,new CorporateService.Request("notice_read_batch","","",0,0,0,0,0,ids.toString(),"")));}
    @SubscribeEvent public void logout(ClientPlayerNetworkEvent.LoggingOut event){rows.clear();PENDING.clear();SENT_AT.clear();company="AGRO";next=0;}
    public interface Scope { Boolean noticeBadge(String label); }
}
