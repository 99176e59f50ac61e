// Stand-in for the economy mod's TaskMaterialDelivery: exact-item preview over a player's 36 main inventory slots and an atomic take-items-and-commit.
package cn.evtaro.deadworldeconomy;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class TaskMaterialDelivery {
    /** One exact item (its registry key) and a count. */
    public record Requirement(String item, int count) {}
    /** What the player could give: one quantity per requirement, in order. */
    public record Preview(UUID player, List<Requirement> requirements, List<Integer> quantities) {}
    /** A preview of a delivery from one player to another player. */
    public record PrivatePreview(Preview preview, UUID recipient) {}

    public static Preview preview(ServerPlayer player, List<Requirement> requirements) {
        List<ItemStack> slots = player.m_150109_().f_35974_;
        int[] left = new int[slots.size()];
        for (int i = 0; i < left.length; i++) left[i] = slots.get(i).m_41619_() ? 0 : slots.get(i).m_41613_();
        List<Integer> quantities = new ArrayList<>();
        for (Requirement r : requirements) {
            Item item = item(r);
            int want = r == null ? 0 : Math.max(0, r.count()), got = 0;
            for (int i = 0; i < Math.min(36, left.length) && got < want && item != null; i++)
                if (left[i] > 0 && slots.get(i).m_41720_() == item) { int take = Math.min(left[i], want - got); left[i] -= take; got += take; }
            quantities.add(got);
        }
        return new Preview(player.m_20148_(), List.copyOf(requirements), List.copyOf(quantities));
    }

    /**
     * Takes the previewed quantities from the player's main slots and commits the state and movements,
     * both or neither: refused when the player no longer holds them, the revision moved or an account would go negative.
     */
    public static CorporateLedgerApi.Result commit(ServerPlayer player, Preview preview, long revision, JsonObject corporateState,
                                                   List<CorporateLedgerApi.Movement> moves, String symbol, String label) {
        synchronized (CorporateLedgerApi.class) {
            if (preview == null || !player.m_20148_().equals(preview.player()))
                return new CorporateLedgerApi.Result(false, "交付预览不属于该玩家");
            List<Integer> now = preview(player, preview.requirements()).quantities();
            for (int i = 0; i < now.size(); i++) if (now.get(i) < preview.quantities().get(i))
                return new CorporateLedgerApi.Result(false, "背包物品已变化，请重新预览；未收走物资");
            CorporateLedgerApi.Result check = CorporateLedgerApi.check(revision, corporateState, moves);
            if (!check.ok()) return check;
            List<ItemStack> slots = player.m_150109_().f_35974_;
            for (int r = 0; r < preview.requirements().size(); r++) {
                Item item = item(preview.requirements().get(r));
                int need = preview.quantities().get(r);
                for (int i = 0; i < Math.min(36, slots.size()) && need > 0; i++) {
                    ItemStack stack = slots.get(i);
                    if (stack.m_41619_() || stack.m_41720_() != item) continue;
                    int take = Math.min(need, stack.m_41613_());
                    need -= take;
                    slots.set(i, stack.m_41613_() == take ? ItemStack.f_41583_ : new ItemStack(item, stack.m_41613_() - take));
                }
            }
            CorporateLedgerApi.apply(corporateState, moves, label, symbol + " 收货 " + preview.quantities());
            return check;
        }
    }

    /**
     * Hands the privately previewed items from the player to the recipient and commits the state and movements,
     * all or nothing: refused when the preview is another's, the player no longer holds the items, the recipient
     * has no room for them, the revision moved or an account would go negative.
     */
    public static CorporateLedgerApi.Result commit(ServerPlayer player, PrivatePreview offer, ServerPlayer recipient, long revision,
                                                   JsonObject corporateState, List<CorporateLedgerApi.Movement> moves, String label) {
        synchronized (CorporateLedgerApi.class) {
            if (offer == null || recipient == null || !recipient.m_20148_().equals(offer.recipient()))
                return new CorporateLedgerApi.Result(false, "接收方不在线或不是预览中的接收方");
            List<ItemStack> given = new ArrayList<>();
            for (int r = 0; r < offer.preview().requirements().size(); r++) {
                Item item = item(offer.preview().requirements().get(r));
                for (int left = offer.preview().quantities().get(r); left > 0 && item != null; left -= Math.min(left, item.m_41459_()))
                    given.add(new ItemStack(item, Math.min(left, item.m_41459_())));
            }
            Inventory room = new Inventory();
            for (int i = 0; i < room.f_35974_.size(); i++) room.f_35974_.set(i, recipient.m_150109_().f_35974_.get(i).m_41777_());
            room.f_35976_.set(0, recipient.m_150109_().f_35976_.get(0).m_41777_());
            room.f_35977_ = recipient.m_150109_().f_35977_;
            for (ItemStack stack : given) if (!room.m_36054_(stack.m_41777_()))
                return new CorporateLedgerApi.Result(false, "接收方背包空间不足；未收走物资");
            CorporateLedgerApi.Result result = commit(player, offer.preview(), revision, corporateState, moves, recipient.m_36316_().getName(), label);
            if (result.ok()) for (ItemStack stack : given) recipient.m_150109_().m_36054_(stack);
            return result;
        }
    }

    private static Item item(Requirement r) {
        try { return r == null || r.item() == null ? null : ForgeRegistries.ITEMS.getValue(new ResourceLocation(r.item())); }
        catch (RuntimeException e) { return null; }
    }
}
