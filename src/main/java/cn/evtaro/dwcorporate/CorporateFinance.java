/*
 * Provides a company view method that writes into a caller-supplied JSON object, and an action
 * method that returns a string result.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;

public final class CorporateFinance {
    /** Journal rows per page. */
    static final int PAGE = 20;

    private CorporateFinance() {
    }

    /** The treasury is shown to the board, to members from MANAGER up and to a member holding the finance post. */
    static boolean treasuryVisible(CorporateService.Company company, CorporateService.Actor actor) {
        CorporateService.Member member = company.members.get(actor.name());
        return actor.board() || CorporateService.rank(company, actor) >= CorporateService.Role.MANAGER.ordinal()
                || member != null && member.active && member.finance;
    }

    public static void view(JsonObject out, CorporateService.Company company, CorporateService.Actor actor) {
        boolean visible = treasuryVisible(company, actor);
        out.addProperty("treasuryVisible", visible);
        // No annual books are kept (CorporateFiscal has no caller), so no session reaches them.
        out.addProperty("fiscalAccess", false);
        if (!visible) return;
        out.addProperty("bank", CorporateLedgerApi.snapshot().balance("B:" + out.get("symbol").getAsString()));
        out.addProperty("paidSalary", company.paidSalary);
        out.addProperty("paidBonus", company.paidBonus);
    }

    /** finance_journal: one page of the company bank's movements, newest first; the reply JSON itself, refusals included. */
    static String act(CorporateService.Tx tx, CorporateService.Actor actor, CorporateService.Request request) {
        JsonObject out = new JsonObject();
        out.addProperty("companyCashJournal", true);
        out.addProperty("company", tx.symbol);
        out.addProperty("requestId", request.photo());
        try {
            CorporateService.require(request.action().equals("finance_journal"), "未知操作：" + request.action());
            CorporateService.require(treasuryVisible(tx.company, actor), "无权查看公账流水：需本集团主管及以上、财务专岗或政府管理终端");
            CorporateService.require(Set.of("all", "income", "expense").contains(request.target()), "流水筛选无效");
            out.add("data", journal("B:" + tx.symbol, request.target(), request.amount()));
            out.addProperty("ok", true);
        } catch (IllegalArgumentException refused) {
            out.addProperty("ok", false);
            out.addProperty("error", refused.getMessage());
        }
        return out.toString();
    }

    /** Rows older than before (0 = from the newest), filtered by direction; nextBefore is the last row's id. */
    private static JsonObject journal(String account, String filter, long before) {
        List<CorporateLedgerApi.Entry> all = CorporateLedgerApi.journal(account);
        List<CorporateLedgerApi.Entry> matching = all.reversed().stream()
                .filter(e -> before <= 0 || e.id() < before)
                .filter(e -> filter.equals("all") || filter.equals("income") == e.movement().to().equals(account)).toList();
        JsonArray rows = new JsonArray();
        for (CorporateLedgerApi.Entry e : matching.subList(0, Math.min(PAGE, matching.size()))) {
            boolean in = e.movement().to().equals(account);
            long amount = e.movement().amount(), after = in ? e.toAfter() : e.fromAfter();
            JsonObject row = new JsonObject();
            row.addProperty("id", e.id());
            row.addProperty("time", e.time());
            row.addProperty("type", in ? "收入" : "支出");
            row.addProperty("amount", amount);
            row.addProperty("from", e.movement().from());
            row.addProperty("to", e.movement().to());
            row.addProperty("direction", in ? 1 : -1);
            // The ledger keeps the balance after every movement, so the one before it is exact.
            row.addProperty("balanceBeforeKnown", true);
            row.addProperty("balanceBefore", in ? after - amount : after + amount);
            row.addProperty("balanceAfter", after);
            row.addProperty("reason", e.title() + (e.detail().isBlank() ? "" : " · 经办 " + e.detail()));
            rows.add(row);
        }
        JsonObject data = new JsonObject();
        data.add("rows", rows);
        data.addProperty("hasMore", matching.size() > PAGE);
        data.addProperty("nextBefore", matching.size() > PAGE ? matching.get(PAGE - 1).id() : 0L);
        data.addProperty("coverageFirstTime", all.isEmpty() ? 0L : all.getFirst().time());
        return data;
    }
}
