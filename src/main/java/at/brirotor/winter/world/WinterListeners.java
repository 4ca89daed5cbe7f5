/*
 * Translates Bukkit world, player and weather events into calls on WinterTerrain and on the
 * plugin's cold loop, gifts, missions and weather controller. Terrain handlers are registered
 * through EventStages in three groups. handleTerrainEvents cancels or trims events that would
 * disturb owned snow and ice. handleBlockEvents turns player breaks and places into terrain
 * bookkeeping. handleChangeEvents reports every other block change to terrain.changed with the
 * resulting material, or null when it is unknown. The applying() flags on terrain and weather let
 * their own changes through without being cancelled or recorded.
 */
package at.brirotor.winter.world;

import Brirotor.brirotor_core._coreMethods.eventRegulator.EventStage;
import Brirotor.brirotor_core._coreMethods.eventRegulator.EventStages;

import at.brirotor.winter.CommunityMissions;
import at.brirotor.winter.WinterPlugin;

import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFertilizeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.FluidLevelChangeEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.block.SpongeAbsorbEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.weather.ThunderChangeEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.event.world.WorldUnloadEvent;

/** Bukkit adapters kept separate from winter rules. */
public final class WinterListeners implements Listener {
    private final WinterPlugin plugin;
    private final WinterTerrain terrain;

    public WinterListeners(WinterPlugin plugin, WinterTerrain terrain) {
        this.plugin = plugin;
        this.terrain = terrain;
    }

    @EventHandler public void load(ChunkLoadEvent event) { terrain.load(event.getChunk()); }

    /**
     * MONITOR runs after every other priority, so terrain forgets the chunk only once other
     * handlers have seen the unload.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void unload(ChunkUnloadEvent event) { terrain.unload(event.getChunk()); }

    /** Release world-owned state when a world unloads. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void unloadWorld(WorldUnloadEvent event) { terrain.unloadWorld(event.getWorld()); }

    /**
     * Each join is passed to the gift system so it can react to the player coming back.
     */
    @EventHandler public void join(PlayerJoinEvent event) { plugin.gifts().reconnected(event.getPlayer()); }

    /** Tells the cold loop when a player disconnects. */
    public Listener coldQuitListener() {
        return new Listener() {
            @EventHandler
            public void quit(PlayerQuitEvent event) {
                // The cold loop can be absent, so a quit is reported only when plugin.coldLoop()
                // returns one.
                if (plugin.coldLoop() != null) plugin.coldLoop().disconnected(event.getPlayer());
            }
        };
    }

    /** Reports eaten food to the cold loop and hot meals to the community missions. */
    public Listener mealListener() {
        return new Listener() {
            @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
            public void eat(PlayerItemConsumeEvent event) {
                // Every consumed item is reported by its Material, not only food the cold loop
                // cares about.
                if (plugin.coldLoop() != null)
                    plugin.coldLoop().ate(event.getPlayer(), event.getItem().getType());
                // Only the four stew and soup types count as a hot meal, and each one eaten
                // contributes once; missions may be null, which skips the contribution.
                if (plugin.missions() != null && Set.of(
                        Material.MUSHROOM_STEW, Material.RABBIT_STEW,
                        Material.BEETROOT_SOUP, Material.SUSPICIOUS_STEW).contains(event.getItem().getType()))
                    plugin.missions().contribute(event.getPlayer(),
                            CommunityMissions.Objective.HOT_MEAL);
            }
        };
    }

    /**
     * Cancels snow or ice forming in a controlled world, so only terrain decides where cover
     * appears. Formation passes while terrain is applying its own changes, or when
     * unmanagedFormation accepts that block and type. For example, SNOW forming in a controlled
     * world during snowfall is cancelled unless one of those two holds.
     */
    public void form(BlockFormEvent e) {
        Material type = e.getNewState().getType();
        if ((type == Material.SNOW || type == Material.ICE) && !terrain.applying()
                && plugin.controls(e.getBlock().getWorld()) && !terrain.unmanagedFormation(e.getBlock(), type))
            e.setCancelled(true);
    }

    /**
     * Owned blocks never fade, so owned snow and ice are not lost through fading.
     */
    public void fade(BlockFadeEvent e) { if (terrain.owned(e.getBlock())) e.setCancelled(true); }

    public void physics(BlockPhysicsEvent e) {
        // Only owned SNOW is shielded from physics updates; other owned blocks still get them.
        if (e.getBlock().getType() == Material.SNOW && terrain.owned(e.getBlock())) e.setCancelled(true);
    }

    /**
     * Wires the protective handlers; each one either cancels the event or trims its block list.
     */
    public void handleTerrainEvents(EventStages stages) {
        stages.handle(plugin.owner(), BlockFormEvent.class, EventStage.ADJUST, this::form);
        stages.handle(plugin.owner(), BlockFadeEvent.class, EventStage.PROTECT, this::fade);
        stages.handle(plugin.owner(), BlockPhysicsEvent.class, EventStage.PROTECT, this::physics);
        stages.handle(plugin.owner(), BlockFromToEvent.class, EventStage.PROTECT, this::flow);
        // BlockFromToEvent is handled twice: flow at PROTECT lets temporary snow through, and this
        // FINISH handler asks terrain to restore that snow so the fluid can move in, cancelling
        // the flow if restoreForMovement returns false.
        stages.handle(plugin.owner(), BlockFromToEvent.class, EventStage.FINISH, e -> {
            Block target = e.getToBlock();
            if (terrain.temporarySnow(target) && !terrain.restoreForMovement(target))
                e.setCancelled(true);
        });
        stages.handle(plugin.owner(), EntityChangeBlockEvent.class, EventStage.PROTECT, this::entity);
        // Both explosion kinds share protectedExplosion, so entity and block explosions spare the
        // same blocks.
        stages.handle(plugin.owner(), EntityExplodeEvent.class, EventStage.PROTECT, e -> explode(e));
        stages.handle(plugin.owner(), BlockExplodeEvent.class, EventStage.PROTECT, e -> explode(e));
        stages.handle(plugin.owner(), BlockPistonExtendEvent.class, EventStage.PROTECT, this::extend);
        stages.handle(plugin.owner(), BlockPistonRetractEvent.class, EventStage.PROTECT, this::retract);
        // The same restoring step as for fluids, applied to temporary snow sitting on top of every
        // block the piston moves.
        stages.handle(plugin.owner(), BlockPistonExtendEvent.class, EventStage.FINISH, e -> restoreAbove(e, e.getBlocks()));
        stages.handle(plugin.owner(), BlockPistonRetractEvent.class, EventStage.FINISH, e -> restoreAbove(e, e.getBlocks()));
    }

    public void handleBlockEvents(EventStages stages) {
        // Breaks are handled at FINISH and places at OBSERVE; both feed terrain bookkeeping and
        // plugin.builtNear.
        stages.handle(plugin.owner(), BlockBreakEvent.class, EventStage.FINISH, this::breakBlock);
        stages.handle(plugin.owner(), BlockPlaceEvent.class, EventStage.OBSERVE, this::place);
    }

    /**
     * Breaking an owned block is cancelled and terrain clears it instead, so the normal break
     * result never happens. Breaking any other block marks it as player-changed and released from
     * terrain. Example: owned SNOW broken with an IRON_SHOVEL is cancelled, cleared, and triggers
     * harvestHint. Owned ICE broken with a shovel is cleared with no hint.
     */
    public void breakBlock(BlockBreakEvent e) {
        if (terrain.owned(e.getBlock())) {
            Material cover = e.getBlock().getType();
            e.setCancelled(true);
            terrain.clear(e.getBlock());
            if (cover == Material.SNOW || cover == Material.ICE) {
                // The tool is matched by its Material name suffix; an empty hand reads AIR and
                // matches neither suffix.
                String tool = e.getPlayer().getInventory().getItemInMainHand().getType().name();
                if (cover == Material.SNOW && tool.endsWith("_SHOVEL")
                        || cover == Material.ICE && tool.endsWith("_PICKAXE"))
                    plugin.harvestHint(e.getPlayer());
            }
        } else { terrain.playerChanged(e.getBlock()); terrain.release(e.getBlock()); }
        // After a break that went through, owned snow resting on the broken block is cleared too.
        // A cancelled break, including every owned one above, skips this and the builtNear report.
        Block above = e.getBlock().getRelative(BlockFace.UP);
        if (!e.isCancelled() && above.getType() == Material.SNOW && terrain.owned(above)) terrain.clear(above);
        if (!e.isCancelled()) plugin.builtNear(e.getPlayer(), e.getBlock(), false);
    }

    public void place(BlockPlaceEvent e) {
        // Same bookkeeping as a break of an unowned block, plus placed(); builtNear gets true here
        // and false for breaks.
        terrain.playerChanged(e.getBlock()); terrain.release(e.getBlock()); terrain.placed(e.getBlock());
        plugin.builtNear(e.getPlayer(), e.getBlock(), true);
    }

    /** Keeps fluids out of owned terrain, except temporary snow. */
    public void flow(BlockFromToEvent e) {
        if (terrain.owned(e.getToBlock()) && !terrain.temporarySnow(e.getToBlock())) e.setCancelled(true);
    }
    /**
     * Any entity-driven change to an owned block is cancelled outright.
     */
    public void entity(EntityChangeBlockEvent e) { if (terrain.owned(e.getBlock())) e.setCancelled(true); }
    /**
     * removeIf edits the explosion's own block list, so protected blocks stay in place while the
     * rest still break.
     */
    public void explode(EntityExplodeEvent e) { e.blockList().removeIf(this::protectedExplosion); }
    public void explode(BlockExplodeEvent e) { e.blockList().removeIf(this::protectedExplosion); }

    /**
     * A block is also spared when the block above it is owned, keeping the support under owned
     * cover.
     */
    private boolean protectedExplosion(Block b) { return terrain.owned(b) || terrain.owned(b.getRelative(BlockFace.UP)); }

    /**
     * Temporary snow above does not block a move; restoreAbove deals with it at FINISH.
     */
    private boolean protectedAbove(Block block) {
        Block above = block.getRelative(BlockFace.UP);
        return terrain.owned(above) && !terrain.temporarySnow(above);
    }

    /**
     * Stops at the first temporary snow that cannot be restored and cancels the whole piston
     * action.
     */
    private void restoreAbove(Cancellable event, List<Block> moved) {
        for (Block block : moved) {
            Block above = block.getRelative(BlockFace.UP);
            if (terrain.temporarySnow(above) && !terrain.restoreForMovement(above)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    // Pistons may not move owned blocks, push into owned blocks or disturb protected cover above them.
    public void extend(BlockPistonExtendEvent e) {
        // Each moved block is tested in place, at the block it moves into along getDirection(),
        // and for protected cover above. Example: pushing stone toward an owned block cancels the
        // push.
        if (e.getBlocks().stream().anyMatch(b -> terrain.owned(b)
                || terrain.owned(b.getRelative(e.getDirection())) || protectedAbove(b))) e.setCancelled(true);
    }
    public void retract(BlockPistonRetractEvent e) {
        if (e.getBlocks().stream().anyMatch(b -> terrain.owned(b)
                || terrain.owned(b.getRelative(e.getDirection())) || protectedAbove(b))) e.setCancelled(true);
    }

    /**
     * All handlers here run at OBSERVE and only record changes. The second argument to
     * terrain.changed is the new material: AIR for burn, decay, explosions and bucket fill, FIRE
     * for ignite, and null where the result is unknown.
     */
    public void handleChangeEvents(EventStages stages) {
        stages.handle(plugin.owner(), BlockBurnEvent.class, EventStage.OBSERVE,
                e -> terrain.changed(e.getBlock(), Material.AIR));
        stages.handle(plugin.owner(), BlockIgniteEvent.class, EventStage.OBSERVE,
                e -> terrain.changed(e.getBlock(), Material.FIRE));
        stages.handle(plugin.owner(), BlockFromToEvent.class, EventStage.OBSERVE,
                e -> terrain.changed(e.getToBlock(), null));
        stages.handle(plugin.owner(), EntityChangeBlockEvent.class, EventStage.OBSERVE,
                e -> terrain.changed(e.getBlock(), e.getTo()));
        stages.handle(plugin.owner(), EntityExplodeEvent.class, EventStage.OBSERVE, e -> {
            for (Block b : e.blockList()) terrain.changed(b, Material.AIR);
        });
        stages.handle(plugin.owner(), BlockExplodeEvent.class, EventStage.OBSERVE, e -> {
            for (Block b : e.blockList()) terrain.changed(b, Material.AIR);
        });
        stages.handle(plugin.owner(), BlockPistonExtendEvent.class, EventStage.OBSERVE,
                e -> moved(e.getBlock(), e.getBlocks(), e.getDirection()));
        stages.handle(plugin.owner(), BlockPistonRetractEvent.class, EventStage.OBSERVE,
                e -> moved(e.getBlock(), e.getBlocks(), e.getDirection()));
        stages.handle(plugin.owner(), BlockFadeEvent.class, EventStage.OBSERVE,
                e -> terrain.changed(e.getBlock(), e.getNewState().getType()));
        stages.handle(plugin.owner(), BlockFormEvent.class, EventStage.OBSERVE, e -> {
            // Terrain's own formations are skipped so they are not recorded as outside changes.
            if (!terrain.applying()) terrain.changed(e.getBlock(), e.getNewState().getType());
        });
        stages.handle(plugin.owner(), BlockGrowEvent.class, EventStage.OBSERVE, e -> grow(e));
        stages.handle(plugin.owner(), BlockSpreadEvent.class, EventStage.OBSERVE, e -> spread(e));
        stages.handle(plugin.owner(), StructureGrowEvent.class, EventStage.OBSERVE, e -> structure(e));
        stages.handle(plugin.owner(), BlockFertilizeEvent.class, EventStage.OBSERVE, e -> fertilize(e));
        stages.handle(plugin.owner(), LeavesDecayEvent.class, EventStage.OBSERVE, e -> decay(e));
        stages.handle(plugin.owner(), SpongeAbsorbEvent.class, EventStage.OBSERVE, e -> sponge(e));
        stages.handle(plugin.owner(), FluidLevelChangeEvent.class, EventStage.OBSERVE, e -> fluid(e));
        stages.handle(plugin.owner(), PlayerBucketEmptyEvent.class, EventStage.OBSERVE, e -> bucket(e));
        stages.handle(plugin.owner(), PlayerBucketFillEvent.class, EventStage.OBSERVE, e -> bucket(e));
        stages.handle(plugin.owner(), BlockMultiPlaceEvent.class, EventStage.OBSERVE, e -> multiPlace(e));
    }

    /**
     * For each pushed block, the old position is recorded as AIR and the block's current type is
     * recorded at its destination one step along direction.
     */
    private void moved(Block piston, List<Block> blocks, BlockFace direction) {
        // The block in front of the piston changes as well, to an unknown material.
        terrain.changed(piston.getRelative(direction), null);
        for (Block b : blocks) {
            terrain.changed(b, Material.AIR);
            terrain.changed(b.getRelative(direction), b.getType());
        }
    }

    public void grow(BlockGrowEvent e) {
        // Only a change of material is recorded; a crop advancing its growth stage keeps its
        // Material and is ignored.
        if (e.getBlock().getType() != e.getNewState().getType())
            terrain.changed(e.getBlock(), e.getNewState().getType());
    }

    public void spread(BlockSpreadEvent e) {
        // Spreading caused by terrain's own changes is not recorded.
        if (terrain.applying()) return;
        Material to = e.getNewState().getType();
        if (e.getBlock().getType() == Material.DIRT && (to == Material.GRASS_BLOCK || to == Material.MYCELIUM))
            return; // grass and mycelium spreading onto dirt is not recorded
        terrain.changed(e.getBlock(), to);
    }

    public void structure(StructureGrowEvent e) {
        // Every BlockState of the grown structure carries both the location and the new type.
        for (BlockState b : e.getBlocks()) terrain.changed(b.getBlock(), b.getType());
    }

    public void fertilize(BlockFertilizeEvent e) {
        // Fertilizing may change several blocks, and each one is recorded with its new type.
        for (BlockState b : e.getBlocks()) terrain.changed(b.getBlock(), b.getType());
    }

    public void decay(LeavesDecayEvent e) { terrain.changed(e.getBlock(), Material.AIR); }

    public void sponge(SpongeAbsorbEvent e) {
        // Each BlockState gives a location and its type after absorption.
        for (BlockState b : e.getBlocks()) terrain.changed(b.getBlock(), b.getType());
    }

    public void fluid(FluidLevelChangeEvent e) {
        // The material comes from the new BlockData, so a level change that turns the fluid into
        // another material is recorded as that material.
        terrain.changed(e.getBlock(), e.getNewData().getMaterial());
    }

    public void bucket(PlayerBucketEmptyEvent e) {
        // Emptying a bucket records the block with an unknown material (null).
        terrain.changed(e.getBlock(), null);
    }

    public void bucket(PlayerBucketFillEvent e) {
        terrain.changed(e.getBlock(), Material.AIR);
    }

    public void multiPlace(BlockMultiPlaceEvent e) {
        // Every block replaced by a multi-block placement is recorded with an unknown material.
        for (BlockState b : e.getReplacedBlockStates()) terrain.changed(b.getBlock(), null);
    }

    /** Cancels weather changes in owned worlds unless the weather controller is applying them. */
    public Listener weatherListener() {
        return new Listener() {
            // HIGHEST priority with ignoreCancelled, so changes another handler already cancelled
            // are skipped.
            @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
            public void weather(WeatherChangeEvent e) {
                if (plugin.weather().owns(e.getWorld()) && !plugin.weather().applying()) e.setCancelled(true);
            }
            @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
            public void thunder(ThunderChangeEvent e) {
                // Thunder toggles follow the same rule as rain changes.
                if (plugin.weather().owns(e.getWorld()) && !plugin.weather().applying()) e.setCancelled(true);
            }
        };
    }
}
