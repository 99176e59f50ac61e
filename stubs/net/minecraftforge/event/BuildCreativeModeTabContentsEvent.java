// Stand-in for Forge's BuildCreativeModeTabContentsEvent: mod-bus event collecting the entries of one creative tab.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event {
    private final CreativeModeTab tab;
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab) { this.tab = tab; }

    public CreativeModeTab getTab() { return tab; }

    public void accept(Supplier<? extends ItemLike> item) { accept(item.get()); }

    public void accept(ItemLike item) { entries.add(new ItemStack(item.m_5456_())); }

    /** The entries accepted so far, in order. */
    public List<ItemStack> getEntries() { return entries; }
}
