/*
 * Turns civic-record JSON into player-facing text and colours. Fixed switches label titles, styles
 * and record kinds, date renders the completion day, and detail builds one card from them. options
 * and next read a profile's unlocks, title and style to list the equippable choices and step to
 * the next one, without changing the profile.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.ComputerScreen;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/** View-only formatting for civic records; dates are shown in Shanghai time. */
final class CivicPresentation {
    /**
     * This is display text only and nothing here enforces it. Its thresholds match the ids below:
     * one contribution gives FIRST with AMBER, three give PARTNER with JADE, and eight, with at
     * least five non-private, give STEWARD with ICE.
     */
    static final String RULES = "真实结案才产生履历；不采集移动、击杀或在线打卡。集团任务、实际物资交付、政府委托和私人协作各自记录。\n\n"
            + "同类、同合作方72小时内只计一次装饰进度，重复结算不重复记录。未满一分钟的私人协作保留结果但不计装饰进度；私人协作双向互换同样限频。无可信困境识别，因此私人记录不计入稀有称号的五次公共贡献要求。\n\n"
            + "一次有效贡献：初见者 / 余烬配色；三次：同行者 / 翡翠配色；八次且至少五次非私人协作：秩序守望 / 冰蓝配色。无需连续签到，不清档、不改变生命、伤害、工资、资产或权限。\n\n"
            + "称号和档案配色在本页实际装备与展示。个人卡片默认隐藏；只有允许公开的单条成果经本人主动选中，才可进入世界纪事。关闭公开卡片会隐藏全部纪事，撤下单条也会即时生效。公开仅含本人、成果类别与日期，不含合同标题、金额、精确时刻、坐标或他人身份。私人救援不可刊登。\n\n"
            + "从这版开始可靠记录新结案，不猜测缺少证据的旧成果；原任务、货物及奖励记录保持。";

    /**
     * Any id outside the three titles falls to the not-wearing-a-title label, including the
     * leading entry that options supplies.
     */
    static String title(String title) {
        return switch (title) { case "FIRST" -> "初见者"; case "PARTNER" -> "同行者"; case "STEWARD" -> "秩序守望"; default -> "未佩戴称号"; };
    }

    static String style(String style) {
        return switch (style) { case "AMBER" -> "余烬"; case "JADE" -> "翡翠"; case "ICE" -> "冰蓝"; default -> "原野"; };
    }

    static int color(String style) {
        return switch (style) { case "AMBER" -> 0xFFE0AC69; case "JADE" -> 0xFF7FC5A6; case "ICE" -> 0xFF9DCBED; default -> 0xFFA6B7CE; };
    }

    static String kind(String kind) {
        return switch (kind) {
            case "PROJECT" -> "集团项目履历";
            case "LOGISTICS" -> "实际物资交付";
            case "COMMISSION" -> "政府委托成果";
            case "RESCUE" -> "私人协作记录";
            default -> "结案记录";
        };
    }

    /**
     * Reads completed as epoch milliseconds and prints the Shanghai calendar date, so 0 becomes
     * 1970-01-01 because midnight UTC is 08:00 there.
     */
    static String date(JsonObject event) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.of("Asia/Shanghai"))
                .format(Instant.ofEpochMilli(ComputerScreen.n(event, "completed")));
    }

    /**
     * The default entry comes first and is always present, so the list is never empty. Repeats in
     * unlocks add nothing because the loop walks the fixed ids.
     */
    static List<String> options(JsonObject profile, boolean titles) {
        List<String> out = new ArrayList<>();
        out.add(titles ? "" : "FIELD");
        for (String id : titles ? List.of("FIRST", "PARTNER", "STEWARD") : List.of("AMBER", "JADE", "ICE"))
            if (ComputerScreen.array(profile, "unlocks").asList().stream().anyMatch(v -> v.getAsString().equals(id))) out.add(id);
        return out;
    }

    /**
     * With unlocks FIRST and STEWARD and title STEWARD, the list is default, FIRST, STEWARD, so
     * index 2 wraps to 3 % 3 = 0. A value missing from the list gives -1 and also lands on 0.
     */
    static String next(JsonObject profile, boolean titles) {
        List<String> options = options(profile, titles);
        int index = options.indexOf(ComputerScreen.s(profile, titles ? "title" : "style"));
        return options.get((index + 1) % options.size());
    }

    /**
     * An empty event object gives a placeholder. When self is set, reason and publish state are
     * left out. Otherwise publicAllowed chooses between the private, published and may-publish
     * wording.
     */
    static String detail(JsonObject event, boolean self) {
        if (event.size() == 0) return "没有可展示的结案记录。完成真实业务后形成履历，不以在线时长或余额换取称号。";
        return ComputerScreen.s(event, "player") + " · " + title(ComputerScreen.s(event, "title")) + "\n"
                + kind(ComputerScreen.s(event, "kind")) + "\n" + date(event) + "（上海日期）\n"
                + (self ? "本人自愿公开的真实成果摘要。未披露订单和其他参与者。"
                : ComputerScreen.s(event, "reason") + "\n" + (ComputerScreen.flag(event, "publicAllowed")
                ? (ComputerScreen.flag(event, "published") ? "已选择刊登；公开卡片开启时可见" : "可自愿刊登成果摘要") : "私人记录，不开放世界纪事刊登"));
    }
}
