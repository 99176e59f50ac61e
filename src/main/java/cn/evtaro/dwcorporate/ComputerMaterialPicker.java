/*
 * Lets the player pick one exact item variant and a delivery count for a material requirement,
 * then hands the result back through the chosen callback. The constructor copies the whole
 * material catalog into entries that each carry a precomputed lowercase search string. tick waits
 * for typing to pause and then refilters that list; build lays out eight rows per page from the
 * current matches, and draw paints item icons and the selected item's details beside the same
 * rows. remember must run before any rebuild so that typed search and count text survive when the
 * widgets are recreated.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.ComputerScreen;
import cn.evtaro.deadworldeconomy.TaskMaterialDelivery;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.world.item.ItemStack;

final class ComputerMaterialPicker implements ComputerScreen.Page {
    final ComputerScreen screen;
    final String company;
    final Consumer<TaskMaterialDelivery.Requirement> chosen;
    /**
     * exact is the encoded item form used to compare selections; search joins display name, id,
     * mod and encoding in lowercase for substring matching.
     */
    record Entry(ItemStack stack, String exact, String search) { }
    final List<Entry> catalog = new ArrayList<>();
    List<Entry> matches = List.of();
    ItemStack selected = ItemStack.f_41583_;
    /**
     * applied is the query the matches were last filtered for, changed is the time of the last
     * edit, and page is the zero-based page of eight matches.
     */
    String query="", applied=""; String quantity="1"; EditBox searchBox, countBox; int page; long changed;
    ComputerMaterialPicker(ComputerScreen screen,String company,TaskMaterialDelivery.Requirement previous,Consumer<TaskMaterialDelivery.Requirement>chosen){this.screen=screen;this.company=company;this.chosen=chosen;
        for(ItemStack item:MaterialItemCatalog.all())catalog.add(new Entry(item,MaterialItemCatalog.encode(item),(item.m_41786_().getString()+" "+MaterialItemCatalog.id(item)+" "+MaterialItemCatalog.mod(item)+" "+MaterialItemCatalog.encode(item)).toLowerCase(Locale.ROOT)));
        matches=catalog;
        // A previous requirement preselects its decoded item and prefills its count, so reopening
        // the picker edits the existing choice.
        if(previous!=null){selected=MaterialItemCatalog.decode(previous.item());quantity=Integer.toString(previous.count());}
    }
    @Override public String title(){return "准确物资 · 型号与数量";}
    @Override public void open(){JsonObject q=new JsonObject();q.addProperty("company",company);screen.request("materials","view",q);}
    @Override public void remember(){if(searchBox!=null)query=searchBox.m_94155_();if(countBox!=null)quantity=countBox.m_94155_();}
    @Override public void build(){
        searchBox=screen.input(126,68,350,"搜索名称、注册名或 @模组",query,128);
        screen.button(485,68,139,"返回物资清单",true,screen::returnPage);
        // A row is highlighted when its encoded form equals the selection's. Clicking copies the
        // stack, so the selection does not share the catalog entry's stack.
        for(int i=0;i<Math.min(8,matches.size()-page*8);i++){Entry e=matches.get(page*8+i);int y=111+i*24;boolean active=!selected.m_41619_()&&e.exact().equals(MaterialItemCatalog.encode(selected));screen.row(147,y,252,e.stack().m_41786_().getString(),active,()->{remember();selected=e.stack().m_41777_();screen.rebuild();});}
        countBox=screen.input(428,263,190,"交付总数量",quantity,7);
        screen.button(126,315,78,"上一页",page>0,()->{page--;screen.rebuild();});
        screen.button(211,315,78,"下一页",(page+1)*8<matches.size(),()->{page++;screen.rebuild();});
        // The regex allows 1 to 7 digits with no leading zero, so parseInt cannot overflow, and
        // the separate check caps the value at 1,000,000; 2000000 passes the regex but is
        // rejected. The callback fires only if returnPage reports success.
        screen.button(434,315,190,"选用此型号与数量",!selected.m_41619_(),()->{remember();try{if(!quantity.matches("[1-9][0-9]{0,6}"))throw new IllegalArgumentException();int count=Integer.parseInt(quantity);if(count>1_000_000)throw new IllegalArgumentException();var result=new TaskMaterialDelivery.Requirement(MaterialItemCatalog.encode(selected),count);if(screen.returnPage()){chosen.accept(result);screen.rebuild();}}catch(RuntimeException e){screen.status("数量须为 1 至 1,000,000 的整数");}});
    }
    @Override public void tick(){if(screen.pending()||searchBox==null)return;String current=searchBox.m_94155_();if(!current.equals(query)){query=current;changed=System.currentTimeMillis();}if(!applied.equals(query)&&System.currentTimeMillis()-changed>=300){remember();applied=query;String[]words=query.trim().toLowerCase(Locale.ROOT).split("\\s+");matches=catalog.stream().filter(e->{for(String word:words)if(!word.isEmpty()){if(word.startsWith("@")){if(!(MaterialItemCatalog.id(e.stack())+" "+MaterialItemCatalog.mod(e.stack())).toLowerCase(Locale.ROOT).contains(word.substring(1)))return false;}else if(!e.search().contains(word))return false;}return true;}).toList();page=0;screen.rebuild();screen.m_7522_(searchBox);searchBox.m_93692_(true);}}
    /**
     * A negative amount moves forward one page. The page is clamped to 0..(size-1)/8, so 17
     * matches give pages 0 to 2.
     */
    @Override public void scroll(double amount){int old=page;page=Math.max(0,Math.min(Math.max(0,(matches.size()-1)/8),page+(amount<0?1:-1)));if(page!=old)screen.rebuild();}
    @Override public void backdrop(GuiGraphics g){screen.panel(g,122,101,282,207);screen.panel(g,411,101,218,207);}
    /**
     * Icons use the same page slice as the rows, drawn 3 px below each row's y. The page count
     * rounds up, so 17 matches show 3 pages, and it never shows fewer than 1.
     */
    @Override public void draw(GuiGraphics g){for(int i=0;i<Math.min(8,matches.size()-page*8);i++)g.m_280480_(matches.get(page*8+i).stack(),126,114+i*24);if(matches.isEmpty())screen.empty(g,135,135,254,128,"search","没有匹配物品","试试注册名、中文名或 @模组；已有物品与 JEI 变体均可搜索。");int x=428;if(!selected.m_41619_()){g.m_280480_(selected,x,114);screen.text(g,selected.m_41786_().getString(),x+23,118,165,ComputerScreen.TEXT);screen.text(g,MaterialItemCatalog.id(selected),x,143,190,ComputerScreen.MUTED);screen.text(g,MaterialItemCatalog.mod(selected),x,162,190,ComputerScreen.ACCENT);screen.wrap(g,MaterialItemCatalog.encode(selected),x,186,190,3,ComputerScreen.MUTED);}else screen.wrap(g,"先选择具体物品。药水、配件等按完整数据区分型号。",x,127,190,5,ComputerScreen.MUTED);screen.text(g,"交付总数量",x,245,190,ComputerScreen.TEXT);screen.text(g,"第 "+(page+1)+" / "+Math.max(1,(matches.size()+7)/8)+" 页",300,323,100,ComputerScreen.MUTED);screen.text(g,(MaterialItemCatalog.hasJei()?"JEI 与背包目录":"物品与背包目录")+" · "+matches.size()+" 个型号",126,95,491,ComputerScreen.MUTED);}
}
