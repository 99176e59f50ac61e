/*
 * Holds the timing state of one task acceptance and turns it into player-facing Chinese text.
 * describe gives the full two-line public-limit and completion summary, compact gives a one-line
 * countdown, and partialDescription explains the overdue settlement rule. currentGoods tells
 * whether any goods arrived during the current acceptance. Each static helper treats a null
 * TaskTime as an older task and returns fixed fallback text, or true from currentGoods once
 * materials have started. Clock values are epoch milliseconds, and a zero publicUntil,
 * completionMillis or deadline means that limit is not set.
 */
package cn.evtaro.dwcorporate;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Accepted-task timers and their player-facing descriptions. */
public final class TaskTime {
    public int version = 1;
    public long publicUntil;
    public long publicMillis, completionMillis, acceptedAt, deadline;
    public String partialPolicy = "PRO_RATA_UNITS";
    public long paidReward, assignment, receivedUnitsAtStart;
    public int creditedContribution;
    public Map<String, Long> priorPayments = new LinkedHashMap<>();
    /**
     * Ended acceptances, each kept as an Ended record with its own payments map.
     */
    public List<Ended> recent = new ArrayList<>();

    public static final class Ended {
        public long assignment, acceptedAt, deadline, paid, ended;
        public String assignee = "", group = "", reason = "";
        public Map<String, Long> payments = new LinkedHashMap<>();
    }

    /**
     * The minutes here are total minutes and do not wrap into hours. A remaining time of 3,725,000
     * ms prints as 62分5秒, and a time past the deadline is clamped to 0分0秒.
     */
    public static String describe(TaskTime time, long millis) {
        if (time == null) return "旧任务期限沿原规则；未追加接取倒计时";
        String publicLimit = time.publicUntil == 0 ? "公开不限时" : "公开至 " + date(time.publicUntil);
        String completion = time.completionMillis == 0 ? "接取后不限时" : "接取后 " + time.completionMillis / 60_000 + " 现实分钟";
        // Both acceptedAt and deadline must be positive before the live countdown replaces the
        // configured completion length.
        if (time.acceptedAt > 0 && time.deadline > 0) {
            long remaining = Math.max(0, time.deadline - millis);
            completion = "完成截止 " + date(time.deadline)
                    + " · 剩余 " + remaining / 60_000 + "分" + remaining / 1_000 % 60 + "秒";
        }
        return publicLimit + "\n" + completion + "（离线继续计时）";
    }

    /**
     * Always formats in the Asia/Shanghai zone, whatever the server or client zone is, and labels
     * the result as Shanghai time.
     */
    private static String date(long millis) {
        return DateTimeFormatter.ofPattern("MM-dd HH:mm").format(Instant.ofEpochMilli(millis)
                .atZone(ZoneId.of("Asia/Shanghai"))) + " 上海时间";
    }

    public static String partialDescription(TaskTime time) {
        if (time == null) return "旧任务沿原结算规则；未新增接取超期结算。";
        // Any policy value other than REQUIRE_ALL, including the PRO_RATA_UNITS default, falls
        // through to the pro-rata text.
        if ("REQUIRE_ALL".equals(time.partialPolicy))
            return "本单只接受一次收齐剩余物资，不接受部分交付。";
        return "超期按全部需求物品数量的已交比例取整结算，小组按锁定比例分配；物资保留，剩余需求与未付报酬回池。";
    }

    public static boolean currentGoods(TaskTime time, TaskMaterials materials) {
        // Missing or unstarted materials never count as current goods, even for a null timing.
        if (materials == null || !materials.started()) return false;
        if (time == null) return true;
        // Delivered counts are summed as long so a large total cannot overflow int. Goods count as
        // current only when the total exceeds the snapshot taken at acceptance:
        // receivedUnitsAtStart 5 with delivered [3, 4] sums to 7 > 5, so the result is true.
        return time.acceptedAt > 0 && materials.delivered.stream().mapToLong(Integer::longValue).sum()
                > time.receivedUnitsAtStart;
    }

    public static String compact(TaskTime time, long millis) {
        if (time == null) return "原有期限 · 详见任务说明";
        if (time.deadline > 0) {
            // The remainder is truncated to whole seconds and clamped at zero. For example,
            // 3,725,000 ms gives 3725 s, shown as 1时2分5秒.
            long seconds = Math.max(0, (time.deadline - millis) / 1_000);
            return "剩余 " + seconds / 3_600 + "时" + seconds / 60 % 60 + "分" + seconds % 60 + "秒 · 离线计时";
        }
        return time.completionMillis == 0 ? "接取不限时 · 公开期限见详情"
                : "接取后 " + time.completionMillis / 60_000 + " 现实分钟 · 离线计时";
    }

}
