/*
 * Holds the delivery state of a material task: its requirements, delivered quantities, quantity
 * lists per contributor key, and recent receipts, plus version and revision counters.
 * TaskDeadlines reads it when working out partial settlement.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.TaskMaterialDelivery;

import java.util.List;
import java.util.Map;

public final class TaskMaterials {
    public int version;
    public long revision;
    public List<TaskMaterialDelivery.Requirement> requirements;
    public List<Integer> delivered;
    public Map<String, List<Integer>> contributors;
    public List<Receipt> recent;

    public static TaskMaterials create(List<TaskMaterialDelivery.Requirement> requirements) {
        return null;
    }

    /**
     * True as soon as any delivered entry is positive; an empty list gives false.
     */
    public boolean started() {
        return delivered.stream().anyMatch(v -> v > 0);
    }

    public boolean complete() {
        return false;
    }

    public void validate() {}

    private void quantities(List<Integer> values) {}

    public void add(String owner, List<Integer> added, long now) {}

    private List contributorList(String owner) {
        return null;
    }

    private static boolean isDelivered(Integer v) {
        return false;
    }

    public record Receipt(String player, long time, List<Integer> quantities) {}

    public String fundAccount() {
        throw new UnsupportedOperationException("J16");
    }

    public List<TaskMaterialDelivery.Requirement> missingRequirements() {
        throw new UnsupportedOperationException("J16");
    }
}
