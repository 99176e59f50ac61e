// Stand-in for Minecraft 1.20.1's Player: a profile and an inventory (which may be shared by the client and server players).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    private final GameProfile profile;
    private final Inventory inventory;

    protected Player(Level level, GameProfile profile, Inventory inventory) {
        super(level, profile.getId());
        this.profile = profile;
        this.inventory = inventory;
    }

    /** getGameProfile */
    public GameProfile m_36316_() { return profile; }

    /** getInventory */
    public Inventory m_150109_() { return inventory; }

    /** getItemInHand: the selected main slot or the offhand slot. */
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.f_35974_.get(inventory.f_35977_) : inventory.f_35976_.get(0);
    }
}
