/*
 * Builds the employee handbook for one of four company codes: a title and an ordered list of
 * chapters. chapters first checks the code through title, then mixes code-specific text with fixed
 * text that is the same for every company. The code-specific text comes from CompanyIdentity
 * (name, slogan and profile) and from the private focus and firstShift switches. Each switch
 * throws IllegalArgumentException on any other code, so all three must list the same cases. No
 * state is kept; each call builds new strings and a new list.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CompanyIdentity;
import cn.evtaro.deadworldeconomy.SurvivorGuideContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static methods; the private constructor stops anyone creating an instance.
 */
public final class CompanyGuideContent {
    private CompanyGuideContent() {
    }

    /**
     * Matching is exact, so a lower-case code such as "medic" throws. A null code throws
     * NullPointerException, because a switch on a null String always does.
     */
    public static String title(String code) {
        return switch (code) {
            case "SHELTER" -> "铁幕重工 · 铸造者手册";
            case "MEDIC" -> "联邦生物 · 先行者手册";
            case "AGRO" -> "新生农业 · 耕耘者手册";
            case "SALVAGE" -> "辐光能源 · 供能者手册";
            default -> throw new IllegalArgumentException("Unknown employee guide");
        };
    }

    public static List<SurvivorGuideContent.Chapter> chapters(String code) {
        // Rejects unknown company codes before building the chapters.
        title(code);
        String name = CompanyIdentity.name(code);
        // Chapters appear in the order they are added. Only the first three use code-specific
        // text; the later chapters are the same for every company.
        List<SurvivorGuideContent.Chapter> chapters = new ArrayList<>();
        // Paragraphs are joined with "\n\n". The order is the company name, then the slogan for
        // the CORPORATE surface, then the shared text.
        chapters.add(new SurvivorGuideContent.Chapter("入职 · 一起建立据点", name + "\n\n"
            + CompanyIdentity.slogan(code, CompanyIdentity.Surface.CORPORATE) + "\n\n"
            + "你可以与本公司职员共用一个或多个分基地，分工生产、补给与防卫；不必每人另建一座独立基地。先向同事确认正在使用的据点与通行安排，再携带物资前往。\n\n"
            + "共用属于公司协作，不会把别人的私人箱子、载具或账户变成公共财产。门禁、设施操作、调度与建设仍按实际授权执行；入职也不授予其他公司的权限。\n\n"
            + "分基地护卫能帮助抵抗尸潮及符合当前规则的威胁，但并非无敌。关注核心状态、物资补给和撤离道路，与队友一起守住据点。\n\n按目录阅读，也可搜索、翻页与调整字号。"));
        // Adds the company profile followed by the focus paragraph, with a blank line between
        // them.
        chapters.add(new SurvivorGuideContent.Chapter("认识 · 我们的工作", CompanyIdentity.profile(code) + "\n\n"
            + focus(code)));
        chapters.add(new SurvivorGuideContent.Chapter("第一班 · 从一份委托开始", firstShift(code) + "\n\n"
            + "打开集团终端查看本公司事务，或在手机、电脑的任务页面查阅可承接委托。先核对目标、物品规格、数量、交付方式和期限，再确认领取。\n\n"
            + "公司任务目前统一由用户委派和验收。物资以服务端真实收货为准，照片和文字不能代替交货；收齐或到期部分交付后，仍等待用户核对。需要报告的任务提交后也须验收，不把“已提交”当成“已完成”。\n\n"
            + "组队时先确认负责人、成员与分工。使用当前任务记录核对进度；到期或解除承接后，不要继续拿旧页面提交。"));
        // Text blocks drop their shared indentation. Here the closing quotes sit on the last text
        // line, so the body has no trailing newline.
        chapters.add(new SurvivorGuideContent.Chapter("协作 · 仓储与物流", """
            把物资送到正确位置

            先区分自己的背包、个人绑定运输柜与公司仓储。向同事确认收货入口和所需规格，不把堆在地上的物品当作已经入账。

            参与生产时，先核对当前整合包配方、材料和实际设备，再按公司安排领用资源。公开配方不意味着你已获得公司设备、资金或仓库权限。

            全球贸易用于寻找或发布实际订单。购买、上架、运输等操作前核对账户、数量和费用；业务显示失败时先查看订单结果，不要连续重复确认。

            集团主基地按本集团特色安排商品和不定期特殊货位。开放情况以实际货位为准；核对每份数量、价格、库存和限购，对比同规格商品后再购买。完整规则见《幸存者生存指南》的“银行、现金与交易”。

            公司账目与个人财产分开。价格、维护与服务费用以当前终端确认页为准，不凭旧聊天记录代替确认。"""));
        chapters.add(new SurvivorGuideContent.Chapter("守备 · 保护人与设施", """
            先确认，再行动

            出发前检查防护、补给和队友集合点；不要把所有贵重物资一次带离据点。发现核心受损、道路堵塞或护卫损失时，及时联系有权限的同事处理。

            普通职员可以按当前资格申请个人付费支援，持有手册不会获得额外指挥权限。使用集团公账须说明用途和必要性，由有权审核人核对需要与资金并填写意见；申请、审批、扣款与实际到位分开查看。

            白名单、公共保护和非交战对象的限制仍然有效。政府及证券中心等公共区域的服务，不等于可以偷取、拆改或攻击其中设施。

            护卫不是全域保险。离开有效保护范围、设施失效或遭遇更强威胁时，保留退路并与同事协作。"""));
        chapters.add(new SurvivorGuideContent.Chapter("交接 · 留下可核对的记录", """
            让下一班接得上

            在集团事务与消息中说明已完成的工作、未完成需求、材料去向和现场风险。涉及他人的私人照片、聊天及坐标，先确认授权范围再分享。

            如果参与实地探索，可按当前探索工具与集团终端查看本公司获准读取的记录；不要用猜测坐标代替实际发现，也不要把其他集团的情报公开传播。

            任职变化后重新核对自己的访问与操作权限。离职或转司不会把原公司的基地、车辆、仓库和情报带到新公司；手册只是知识，不是通行凭证。

            完整生存知识与整合包图文教程，请翻阅《幸存者生存指南》。"""));
        chapters.add(new SurvivorGuideContent.Chapter("政府 · 每周六项供货", """
            政府供货与集团基地售货机分开；售货机选品、价格、库存及特殊刷新由用户自管。

            正式开服即开启首个168现实小时合同，没有免交货期。首期各项数量向上取半、电力FE减半，满额奖金不减。以后每168小时正常量；按固定现实日历轮换，停服不延长截止，交齐也不能提前开新期。

            每集团预备A/B/C/D/E/F六套清单，每期六项。普通集团任意两套最多一项相同；能源集团是五种物资加一项固定公共电力，五种物资任意两套最多一项相同。多数要求多工序成品；不是把同功能物品换个等级充作新清单。具体物品、数量和权重均在本期合同中保存。

            每行完成度最多100%，按保存的相对交货进度权重合计：完成60%领取满额60%，全部完成才领满额，缺项不另罚款；便宜货超交不能顶替贵货。资金只在到期时一次记入集团公账，错过的空期不补发多次款。

            真实物资放入集团配送仓，由主管及以上或财务到实体货运终端核对交付。仓自动识别本期物品；无关、空电或超额无须消耗的物品保留。入库本身不等于交付。集团终端供货页展示全部六项和预计资金，细节权重与余电在货运终端可查。

            公共电力只有一行，低压与中压蓄电池按真实NBT电量等价汇总，不能用空壳顶数，半电可用更多块补齐。整块交付不返壳，末块超过本期目标的余FE保存为该型号下期抵扣；型号容量须与快照一致。余电只使用一次，不换现金，不增加本期满额；首期减半不会把余电翻倍。

            已经开出的六项合同，无论空单、已交货或已使用余电，均保留原货物、权重、预算、首期半量标志和期限；到下次正式开期才用六轮清单，轮次连续递增、不重置首次资格。已交货或已使用余电的更旧四项周合同，保留原货物、进度、权重、预算与截止，到期后才进入六项；空的旧周合同可转换清单，但保留原开始/截止、首期半量标志与资格。更早游戏日旧合同沿既定的一次迁移规则处理，不重复领取历史款。

            工资、启动拨款、欠薪、税款与资产均按各自原账。基地维护按真实24小时；新赠送初始基地免维护固定截至正式开服后168小时，无交货也按时结束，已开始计费的旧基地不倒开免费期。"""));
        // Unlike the earlier blocks, this one separates paragraphs with single newlines. Its
        // closing quotes sit on their own line, so the body ends with a newline.
        chapters.add(new SurvivorGuideContent.Chapter("合同卫队 · 现实弹药补给", """
            合同卫队弹药
            每个纳入后勤的ACTIVE合同小队，每累计72个现实小时缴交200发有效TaCZ弹药，与NPC人数无关。停服期间ACTIVE合同照常累计；撤队保留未满期服役时间，后续同集团首次ACTIVE小队按顺序承接一条余量，停用间隔不计，并行小队不合并时长。分基地护卫完全排除，不消耗、不欠弹、也不因本项扣编制，其他维护费照旧。
            原有欠弹保留原发数，原每10发一档；新欠弹每200发一档。补弹先偿旧欠额再偿新欠额，剩余留在集团共用库存；缺额按原制度扣减合同申请/部署额度，最低保留3，补足恢复额度但不复活死亡成员。
            主管及以上或集团财务经实体集团终端 → 集团武装 → 武装编制 → 后勤保障，从集团配送仓缴交；每个有效TaCZ弹药物品计1发，不按口径分池，不展开弹药盒，不扣个人背包。新计时从首次成功迁移保存生效，不补收旧游戏tick期间；原有欠额不会清零或按200放大。
            """));
        // List.copyOf returns an unmodifiable list, so callers cannot add, remove or reorder
        // chapters.
        return List.copyOf(chapters);
    }

    /**
     * Each text block starts with a one-line heading, then one newline, then the body paragraph.
     */
    private static String focus(String code) {
        return switch (code) {
            case "SHELTER" -> """
                生产关注点
                制造依赖材料、组件与正确装配。先读实际配方，再安排金属材料、零件加工与运输。军用装备还受现有组件和权限规则约束，普通材料齐备也不等于能跳过这些限制。""";
            case "MEDIC" -> """
                生产关注点
                联邦生物不仅关乎治疗，也关注技术与生产。整理药品、研究相关材料与实际配方需求；交付前核对物品名称和规格，不把外观相近的材料混装成同一种。具体加工以现有设备和配方为准。""";
            case "AGRO" -> """
                生产关注点
                稳定的食物和种源，是长途行动与据点生活的基础。与同事约定种植、采集、加工及运输分工，优先补齐当前真实委托需要的物资。不要为追求数量耗尽应留作下一轮生产的材料。""";
            case "SALVAGE" -> """
                生产关注点
                能源链需要持续的原料、加工与运输。按实际委托组织燃料及相关工业材料，核对供需、路线和收货设施。接近开采或生产设备前检查周边危险；不要将集团定位理解成自动供能或无限燃料。""";
            // When reached through chapters, this branch never runs because title has already
            // rejected the code. It is still needed because a switch expression on a String must
            // cover every value.
            default -> throw new IllegalArgumentException("Unknown employee guide");
        };
    }

    /**
     * Returns the opening sentence of the third chapter, which comes before the task-handling text
     * shared by all companies.
     */
    private static String firstShift(String code) {
        return switch (code) {
            case "SHELTER" -> "建议从基础制造需求入手：按订单整理金属与组件，确认装配环节所需材料后再开展批量生产。";
            case "MEDIC" -> "建议从规格清晰的材料或补给委托入手：逐项核对药品、耗材或配方原料，分开存放，减少误交。";
            case "AGRO" -> "建议从粮食与生产补给入手：核对当前食物、种源或加工原料的订单，将采集和运送分给不同队友。";
            case "SALVAGE" -> "建议从供能链的缺口入手：先问清当前需要的燃料或工业原料及收货点，再规划采集、加工与运输。";
            default -> throw new IllegalArgumentException("Unknown employee guide");
        };
    }

}
