/*
 * Tracks the stable identity behind each player account, enforces a 72-hour cooldown before
 * someone who left one company joins another, and keeps a permanent per-company record of each
 * identity's first hire. A company confirmed as new gives its first three hires a one-time reward
 * of three times their first daily base. Callers run beforeHire before admitting a member, then
 * hired or departed after the membership change; all of these mutate the shared
 * CorporateService.State through a Tx. Every mutation goes through time(), which refuses to run
 * below the stored observedUtc and then moves that mark forward. validate checks the whole
 * structure so that ordinals, rewards and receipts stay consistent with one another.
 */
package cn.evtaro.dwcorporate;

import static cn.evtaro.dwcorporate.CorporateService.require;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;
import cn.evtaro.dwcorporate.CorporateService.Company;
import cn.evtaro.dwcorporate.CorporateService.Member;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** 首次入职历史，永久防刷脸与三人资格。 */
final class CorporateEmployment {
    /**
     * Caps every permanent map (identities, departures, hires per company); when a cap is reached,
     * new entries are refused and nothing is evicted.
     */
    static final int LIMIT = 100_000;
    /**
     * 72 hours in milliseconds (259,200,000); a Departure's untilUtc must always equal leftUtc
     * plus this.
     */
    static final long COOLDOWN = 72L * 3_600_000L;
    /**
     * Must match the request text exactly before initializeFresh switches a company to
     * CONFIRMED_NEW.
     */
    static final String FRESH_CONFIRM = "确认本集团无任何历史任职记录";
    private CorporateEmployment() {}
    /**
     * observedUtc is the latest time any mutation has used; identities maps a normalized account
     * key to a canonical UUID string; departures is keyed by that UUID, so renaming an account
     * does not escape the cooldown.
     */
    static final class State { int version = 1; long observedUtc; Map<String,String> identities=new LinkedHashMap<>(); Map<String,Departure> departures=new LinkedHashMap<>(); }
    static final class Departure { String company=""; long leftUtc; long untilUtc; }
    /**
     * In REVIEW mode hires are recorded without ordinals or rewards; in CONFIRMED_NEW mode each
     * new hire takes nextOrdinal, so ordinals run 1..n with no gaps.
     */
    static final class History { String mode="REVIEW"; String confirmedBy=""; String confirmation=""; long initializedUtc; long nextOrdinal=1; Map<String,Hire> hires=new LinkedHashMap<>(); }
    static final class Hire { String identity=""; String account=""; String role=""; String phase="REVIEW"; String receipt=""; long firstUtc; long ordinal; long dailyBase; long reward; long paidUtc; }

    /**
     * Accepts only the canonical form: parsing and reprinting must give back the same string, so
     * an upper-case spelling fails.
     */
    static boolean uuid(String v){try{return v!=null&&UUID.fromString(v).toString().equals(v);}catch(IllegalArgumentException x){return false;}}
    /**
     * Besides type checks, leftUtc is capped at Long.MAX_VALUE minus COOLDOWN so that untilUtc
     * cannot overflow.
     */
    static void validate(CorporateService.State s){State e=s.employment;require(e!=null&&e.version==1&&e.observedUtc>=0&&e.identities!=null&&e.identities.size()<=LIMIT&&e.departures!=null&&e.departures.size()<=LIMIT,"任职历史结构异常，保留原档案");
        for(var v:e.identities.entrySet()) require(v.getKey().equals(CorporateLedgerApi.playerKey(v.getKey()))&&uuid(v.getValue()),"任职身份绑定异常");
        for(var v:e.departures.entrySet()){Departure d=v.getValue(); require(uuid(v.getKey())&&d!=null&&CorporateLedgerApi.COMPANIES.contains(d.company)&&d.leftUtc>=0&&d.leftUtc<=Long.MAX_VALUE-COOLDOWN&&d.untilUtc==d.leftUtc+COOLDOWN,"离职时限档案异常");}
        for(var c:s.companies.entrySet()){History h=c.getValue().employmentHistory; require(h!=null&&Set.of("REVIEW","CONFIRMED_NEW").contains(h.mode)&&h.hires!=null&&h.hires.size()<=LIMIT&&h.nextOrdinal>=1&&h.initializedUtc>=0&&h.confirmedBy!=null&&h.confirmation!=null,"首次入职档案异常");
            // nextOrdinal == hires.size()+1, together with the per-hire checks (unique, positive,
            // below nextOrdinal), means the ordinals are exactly 1..n.
            if(h.mode.equals("CONFIRMED_NEW")) require(!h.confirmedBy.isBlank()&&h.confirmation.equals(FRESH_CONFIRM)&&h.nextOrdinal==h.hires.size()+1L,"新集团初始化证明异常");
            Set<Long> ordinal=new HashSet<>();
            for(var x:h.hires.entrySet()){Hire v=x.getValue(); require(v!=null&&uuid(v.identity)&&x.getKey().equals(v.identity)&&v.account.equals(CorporateLedgerApi.playerKey(v.account))&&Arrays.stream(CorporateService.Role.values()).anyMatch(r->r.name().equals(v.role))&&v.firstUtc>=0&&v.dailyBase>=0&&v.dailyBase<=1_000_000_000L&&v.reward>=0&&v.paidUtc>=0&&v.receipt!=null,"首次入职凭证异常");
                require(v.identity.equals(e.identities.get(v.account)),"首次入职收款账户绑定缺失");
                if(h.mode.equals("REVIEW")){require(v.ordinal==0&&v.phase.equals("REVIEW")&&v.reward==0&&v.receipt.isEmpty(),"未知旧历史不得分配新名次或奖励");}
                else{require(v.ordinal>0&&v.ordinal<h.nextOrdinal&&ordinal.add(v.ordinal),"首次入职永久序号异常");
                    // Example: dailyBase 500 at ordinal 2 must carry reward 1500; a PAID hire must
                    // hold the deterministic receipt for this company and identity.
                    if(v.ordinal<=3){require(v.reward==Math.multiplyExact(v.dailyBase,3)&&Set.of("OWED","PAID").contains(v.phase),"前三名基数快照异常");require(v.phase.equals("PAID")?v.receipt.equals(receipt(c.getKey(),v.identity))&&v.paidUtc>=v.firstUtc:v.receipt.isEmpty()&&v.paidUtc==0,"入职奖励唯一付款凭证异常");}
                    else{require(v.phase.equals("INELIGIBLE")&&v.reward==0&&v.receipt.isEmpty()&&v.paidUtc==0,"第四名及之后不分配前三名奖励");}
                }
            }
        }
    }
    /**
     * Rejects any time earlier than observedUtc, so a clock rolled back cannot reorder hires,
     * departures or payments.
     */
    static long time(CorporateService.State s,long now){CorporatePayrollRuntime.requireHealthy();long n=CorporatePayrollRuntime.time(now);require(n>=0&&n>=s.employment.observedUtc,"现实时间回拨，任职与奖励变更暂缓，请管理员核对时钟");return n;}
    /**
     * An account may bind to only one identity, ever; rebinding to the same identity is a no-op
     * put, and the capacity check applies only to a new account.
     */
    static void bind(CorporateService.State s,String account,String identity){require(account!=null&&account.equals(CorporateLedgerApi.playerKey(account))&&uuid(identity),"需要服务端已认证的稳定身份");String old=s.employment.identities.get(account);require(old==null||old.equals(identity),"账户稳定身份与原任职记录冲突，未改动原档案");require(old!=null||s.employment.identities.size()<LIMIT,"永久身份档案容量已满，请管理员处理，不能清历史重领奖");s.employment.identities.put(account,identity);}
    /**
     * A freshly observed identity from the runtime is bound first; otherwise the stored binding
     * must already exist, so an account never observed cannot be hired or recorded as departed.
     */
    static String identity(CorporateService.State s,String account){String observed=CorporateEmploymentRuntime.observed(account);if(observed!=null)bind(s,account,observed);String id=s.employment.identities.get(account);require(id!=null,"该玩家需在本次升级后正常登录一次，以核对任职稳定身份；未录用或扣款");return id;}
    /**
     * Returning to the company left is allowed at once; any other company must wait until
     * untilUtc, e.g. left at t means allowed from t+259,200,000.
     */
    static String beforeHire(CorporateService.Tx x,String account){long now=time(x.state,x.now);String id=identity(x.state,account);Departure d=x.state.employment.departures.get(id);require(d==null||d.company.equals(x.symbol)||now>=d.untilUtc,"离职后72个现实小时内不能加入其他集团；回原集团仍须正常录用");
        // Scans every company, including this one, for an active member whose account maps to the
        // same identity, which blocks a second hire under another account name.
        for(Company c:x.state.companies.values())for(Member m:c.members.values())if(m.active&&id.equals(x.state.employment.identities.get(m.name)))throw new IllegalArgumentException("该稳定身份已有集团任职，不能通过改名重复入职");
        return id;}
    /**
     * Only the first hire of an identity per company is recorded; later rehires keep the original
     * role, dailyBase and ordinal. Any owed rewards are then attempted through pay.
     */
    static void hired(CorporateService.Tx x,String account,CorporateService.Role role,long dailyBase,String id){long now=time(x.state,x.now);History h=x.company.employmentHistory;if(!h.hires.containsKey(id)){require(h.hires.size()<LIMIT,"永久入职履历已满，不能归档清空名额");Hire v=new Hire();v.identity=id;v.account=account;v.role=role.name();v.firstUtc=now;v.dailyBase=dailyBase;if(h.mode.equals("CONFIRMED_NEW")){v.ordinal=h.nextOrdinal;h.nextOrdinal=Math.addExact(h.nextOrdinal,1);v.phase=v.ordinal<=3?"OWED":"INELIGIBLE";v.reward=v.ordinal<=3?Math.multiplyExact(dailyBase,3):0;}h.hires.put(id,v);}x.state.employment.observedUtc=now;pay(x);}
    /**
     * Overwrites any earlier departure for the identity, so the cooldown always counts from the
     * latest departure.
     */
    static void departed(CorporateService.Tx x,String account){long now=time(x.state,x.now);String id=identity(x.state,account);Departure d=new Departure();d.company=x.symbol;d.leftUtc=now;d.untilUtc=Math.addExact(now,COOLDOWN);require(x.state.employment.departures.containsKey(id)||x.state.employment.departures.size()<LIMIT,"永久离职档案容量已满");x.state.employment.departures.put(id,d);x.state.employment.observedUtc=now;}
    /**
     * Board permission, the exact text and an empty company are all checked before time() is read,
     * and the mode can never go back to REVIEW.
     */
    static String initializeFresh(CorporateService.Tx x,CorporateService.Actor actor,CorporateService.Request request){require(actor.board(),"仅政府管理终端管理员可确认全新集团历史");require(FRESH_CONFIRM.equals(request.text()),"必须明确确认本集团无任何应继承的历史任职记录；旧历史请保留待核对");History h=x.company.employmentHistory;require(canInitialize(x.company),"已有任职或相关业务历史，不能初始化为新集团或清空前三名资格");long now=time(x.state,x.now);h.mode="CONFIRMED_NEW";h.initializedUtc=now;h.confirmedBy=actor.name();h.confirmation=FRESH_CONFIRM;x.state.employment.observedUtc=now;return"已记录管理员全新集团声明；从首次真实录用计永久前三名，后续不能重置。旧历史禁止使用此初始化。";}
    /**
     * True only for a company in REVIEW with no members, hires, grants, logs, applications,
     * contributions, tasks or payouts at all.
     */
    static boolean canInitialize(Company c){History h=c.employmentHistory;return h.mode.equals("REVIEW")&&h.hires.isEmpty()&&c.members.isEmpty()&&c.grants.isEmpty()&&c.logs.isEmpty()&&c.jobApplications.isEmpty()&&c.contributions.isEmpty()&&c.tasks.isEmpty()&&c.paidSalary==0&&c.paidBonus==0;}
    static void addView(JsonObject r,Company c,CorporateService.Actor a){r.addProperty("firstHireHistory",c.employmentHistory.mode.equals("CONFIRMED_NEW")?"已确认从全新集团首次录用计序":"旧履历待核对；不猜名次、不自动补钱");r.addProperty("canInitializeFirstHires",a.board()&&canInitialize(c));}
    /**
     * crossCompanyAfter is 0 when no departure is recorded; reward and ordinal are shown only for
     * OWED or PAID hires.
     */
    static void addMemberView(JsonObject r,CorporateService.State s,Company c,String account){String id=s.employment.identities.get(account);Hire h=id==null?null:c.employmentHistory.hires.get(id);Departure d=id==null?null:s.employment.departures.get(id);r.addProperty("crossCompanyAfter",d==null?0:d.untilUtc);String phase=h==null?"旧首次入职记录待核对":switch(h.phase){case"PAID"->"已发放";case"OWED"->"待集团公款补足";case"INELIGIBLE"->"不属于历史前三名";default->"旧履历待核对";};r.addProperty("firstHireRewardStatus",phase);if(h!=null&&Set.of("PAID","OWED").contains(h.phase)){r.addProperty("firstHireReward",h.reward);r.addProperty("firstHireOrdinal",h.ordinal);}}
    /**
     * One receipt per company and identity, so the same person can never collect twice from one
     * company.
     */
    static String receipt(String company,String id){return "FIRST_THREE:"+company+":"+id;}
    /**
     * True if at least one owed reward fits within the given free amount.
     */
    static boolean due(Company c,long free){return c.employmentHistory.hires.values().stream().anyMatch(h->h.phase.equals("OWED")&&h.reward<=free);}
    /**
     * If time() throws IllegalArgumentException, payment is skipped silently and the caller still
     * completes. Bank balance is re-read for each hire, so earlier payments reduce what later ones
     * may use; the account must still map to the same identity and resolve to a player. A zero
     * reward moves no money but is still marked PAID.
     */
    static void pay(CorporateService.Tx x){if(x.company.employmentHistory.hires.values().stream().noneMatch(v->v.phase.equals("OWED")))return;long now;try{now=time(x.state,x.now);}catch(IllegalArgumentException e){return;}for(Hire h:x.company.employmentHistory.hires.values())if(h.phase.equals("OWED")&&h.reward<=x.wallet("B:"+x.symbol).bank()&&h.identity.equals(x.state.employment.identities.get(h.account))&&CorporateLedgerApi.player(h.account)!=null){if(h.reward>0)x.move("B:"+x.symbol,"P:"+h.account,"CR",h.reward);h.phase="PAID";h.paidUtc=now;h.receipt=receipt(x.symbol,h.identity);x.company.paidBonus=Math.addExact(x.company.paidBonus,h.reward);x.log("前三名入职奖励 #"+h.ordinal+" · "+h.account+" · 首次岗位日薪 "+h.dailyBase+"×3 = "+h.reward+" CR；唯一凭证 "+h.receipt);CorporateMailbox.post(x,"财务","首次入职奖励到账 · "+h.account,"集团公账已支付 "+h.reward+" CR，按首次核定岗位日薪×3锁定，后续调薪或重新入职不重复发放。",4,h.account);x.state.employment.observedUtc=now;}}
}
