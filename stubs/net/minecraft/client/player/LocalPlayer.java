// Stand-in for Minecraft 1.20.1's LocalPlayer: the client's player, sharing its Inventory object with the server player it plays as.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    /** A null level (no world joined yet) gets a fresh ClientLevel; Minecraft.setPlayer adopts the player's level. */
    public LocalPlayer(ClientLevel level, GameProfile profile, Inventory inventory) {
        super(level != null ? level : new ClientLevel(), profile, inventory);
    }
}
