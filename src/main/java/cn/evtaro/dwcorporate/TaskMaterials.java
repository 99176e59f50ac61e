/*
 * Holds the delivery state of a material task: its requirements, delivered quantities, quantity
 * lists per contributor key, and recent receipts, plus version and revision counters.
 * TaskDeadlines reads it when working out partial settlement.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.TaskMaterialDelivery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TaskMaterials {
    public int version;
    public long revision;
    public List<TaskMaterialDelivery.Requirement> requirements;
    public List<Integer> delivered;
    public Map<String, List<Integer>> contributors;
    public List<Receipt> recent;
    /** The ledger account that funded the reward, set at publish (fundAccount). */
    public String fund = "";

    public static TaskMaterials create(List<TaskMaterialDelivery.Requirement> requirements) {
        CorporateService.require(requirements != null, "请配置准确物资");
        TaskMaterials materials = new TaskMaterials();
        materials.version = 1;
        materials.requirements = new ArrayList<>(requirements);
        materials.delivered = new ArrayList<>(Collections.nCopies(requirements.size(), 0));
        materials.contributors = new LinkedHashMap<>();
        materials.recent = new ArrayList<>();
        materials.validate();
        return materials;
    }

    /**
     * True as soon as any delivered entry is positive; an empty list gives false.
     */
    public boolean started() {
        return delivered.stream().anyMatch(v -> v > 0);
    }

    public boolean complete() {
        for (int i = 0; i < requirements.size(); i++) if (delivered.get(i) < requirements.get(i).count()) return false;
        return !requirements.isEmpty();
    }

    public void validate() {
        CorporateService.require(version == 1 && requirements != null && delivered != null && contributors != null
                && recent != null && fund != null, "物资任务记录无效");
        CorporateService.require(!requirements.isEmpty() && requirements.size() <= 16, "物资需求须为 1～16 种准确物品");
        CorporateService.require(requirements.stream().allMatch(r -> r != null && r.item() != null && !r.item().isBlank()
                        && r.count() >= 1 && r.count() <= 1_000_000)
                        && requirements.stream().map(TaskMaterialDelivery.Requirement::item).distinct().count() == requirements.size(),
                "每种准确物品只列一次，数量须为 1～1000000");
        quantities(delivered);
        contributors.values().forEach(this::quantities);
        for (int i = 0; i < requirements.size(); i++)
            CorporateService.require(delivered.get(i) <= requirements.get(i).count(), "已交数量超过需求");
        CorporateService.require(recent.size() <= 32, "物资收货记录无效");
    }

    /** One non-negative quantity per requirement, in order. */
    private void quantities(List<Integer> values) {
        CorporateService.require(values != null && values.size() == requirements.size()
                && values.stream().allMatch(v -> v != null && v >= 0), "交付数量与需求不一致");
    }

    /** Adds what the owner handed in; never beyond what is still missing. */
    public void add(String owner, List<Integer> added, long now) {
        quantities(added);
        CorporateService.require(added.stream().anyMatch(TaskMaterials::isDelivered), "背包中没有本任务仍需的准确物品");
        for (int i = 0; i < requirements.size(); i++)
            CorporateService.require(delivered.get(i) + added.get(i) <= requirements.get(i).count(), "交付数量超过剩余需求");
        List<Integer> mine = contributorList(owner);
        for (int i = 0; i < requirements.size(); i++) {
            delivered.set(i, delivered.get(i) + added.get(i));
            mine.set(i, mine.get(i) + added.get(i));
        }
        recent.add(new Receipt(owner, now, List.copyOf(added)));
        if (recent.size() > 32) recent.remove(0);
        revision++;
    }

    private List<Integer> contributorList(String owner) {
        return contributors.computeIfAbsent(owner, key -> new ArrayList<>(Collections.nCopies(requirements.size(), 0)));
    }

    private static boolean isDelivered(Integer v) {
        return v != null && v > 0;
    }

    public record Receipt(String player, long time, List<Integer> quantities) {}

    public String fundAccount() {
        return fund;
    }

    /** One entry per requirement, same order, count = what is still missing (possibly 0). */
    public List<TaskMaterialDelivery.Requirement> missingRequirements() {
        List<TaskMaterialDelivery.Requirement> missing = new ArrayList<>();
        for (int i = 0; i < requirements.size(); i++)
            missing.add(new TaskMaterialDelivery.Requirement(requirements.get(i).item(),
                    Math.max(0, requirements.get(i).count() - delivered.get(i))));
        return missing;
    }
}
