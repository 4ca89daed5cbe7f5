// Stand-in for the Minecraft/Paper server, written for this project (not the real server): the start's world changes.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFertilizeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.FluidLevelChangeEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.block.SpongeAbsorbEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.world.StructureGrowEvent;

/**
 * The start's {@code world KIND X Y Z [DATA|FACE]} lines: the world changes a block by itself. Each
 * fires its event through the plugin manager, then makes the change unless a listener cancelled it
 * and prints the changed blocks as {@code [start] X Y Z DATA}, or {@code [start] LINE cancelled}.
 * DATA is block data such as {@code snow} or {@code snow[layers=2]}.
 * <pre>
 *   world fade X Y Z [DATA]     melts into DATA (default air)      BlockFadeEvent
 *   world form X Y Z DATA       forms DATA                         BlockFormEvent
 *   world spread X Y Z DATA     spreads DATA onto the block        BlockSpreadEvent
 *   world grow X Y Z DATA       grows into DATA                    BlockGrowEvent
 *   world flow X Y Z            flows into the block below         BlockFromToEvent
 *   world burn X Y Z            burns away                         BlockBurnEvent
 *   world ignite X Y Z          catches fire                       BlockIgniteEvent
 *   world explode X Y Z         breaks the 3x3x3 around it         BlockExplodeEvent
 *   world blast X Y Z           the same, by an entity             EntityExplodeEvent
 *   world push X Y Z FACE       a piston facing FACE pushes the block in front one step on
 *   world pull X Y Z FACE       a sticky piston facing FACE pulls the block two in front next to it
 *   world physics X Y Z         breaks the block if it lacks support  BlockPhysicsEvent
 *   world decay X Y Z           leaves decay                       LeavesDecayEvent
 *   world tree X Y Z            three logs and a leaves block grow StructureGrowEvent
 *   world fertilize X Y Z DATA  bone meal grows DATA               BlockFertilizeEvent
 *   world sponge X Y Z          the sponge absorbs the water next to it  SpongeAbsorbEvent
 *   world level X Y Z DATA      the fluid becomes DATA             FluidLevelChangeEvent
 *   world entity X Y Z DATA     an entity turns the block into DATA  EntityChangeBlockEvent
 * </pre>
 */
public final class WorldChanges {
    private WorldChanges() {}

    public static void run(StandInServer server, World world, String line) {
        String[] w = line.trim().split("\\s+");
        Block block = world.getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
        String arg = w.length > 5 ? w[5] : null;
        switch (w[1]) {
            case "fade" -> { var e = new BlockFadeEvent(block, state(server, block, arg == null ? "air" : arg)); fire(server, line, e, () -> set(List.of(e.getNewState()))); }
            case "form" -> { var e = new BlockFormEvent(block, state(server, block, arg)); fire(server, line, e, () -> set(List.of(e.getNewState()))); }
            case "spread" -> { var e = new BlockSpreadEvent(block, block, state(server, block, arg)); fire(server, line, e, () -> set(List.of(e.getNewState()))); }
            case "grow" -> { var e = new BlockGrowEvent(block, state(server, block, arg)); fire(server, line, e, () -> set(List.of(e.getNewState()))); }
            case "flow" -> {
                Block to = block.getRelative(BlockFace.DOWN);
                fire(server, line, new BlockFromToEvent(block, to), () -> { to.setBlockData(block.getBlockData()); return List.of(to); });
            }
            case "burn" -> fire(server, line, new BlockBurnEvent(block, null), () -> become(block, Material.AIR));
            case "ignite" -> fire(server, line, new BlockIgniteEvent(block, null, null), () -> become(block, Material.FIRE));
            case "explode", "blast" -> {
                List<Block> around = new ArrayList<>();
                for (int dx = -1; dx <= 1; dx++)
                    for (int dy = -1; dy <= 1; dy++)
                        for (int dz = -1; dz <= 1; dz++)
                            if (block.getRelative(dx, dy, dz).getType() != Material.AIR) around.add(block.getRelative(dx, dy, dz));
                if (w[1].equals("explode")) {
                    var e = new BlockExplodeEvent(block, around, 1f);
                    fire(server, line, e, () -> { e.blockList().forEach(b -> b.setType(Material.AIR)); return around; });
                } else {
                    Entity tnt = new Entity(UUID.randomUUID(), block.getLocation());
                    var e = new EntityExplodeEvent(tnt, block.getLocation(), new ArrayList<>(around), 1f);
                    fire(server, line, e, () -> { e.blockList().forEach(b -> b.setType(Material.AIR)); return around; });
                    tnt.remove();
                }
            }
            case "push", "pull" -> {
                BlockFace face = BlockFace.valueOf(arg.toUpperCase(Locale.ROOT));
                boolean push = w[1].equals("push");
                Block moving = block.getRelative(face, push ? 1 : 2);
                BlockFace direction = push ? face : opposite(face);
                Block to = moving.getRelative(direction);
                List<Block> moved = moving.getType() == Material.AIR ? List.of() : List.of(moving);
                fire(server, line, push ? new BlockPistonExtendEvent(block, moved, direction) : new BlockPistonRetractEvent(block, moved, direction), () -> {
                    if (!moved.isEmpty()) { to.setBlockData(moving.getBlockData()); moving.setType(Material.AIR); }
                    return List.of(moving, to);
                });
            }
            case "physics" -> fire(server, line, new BlockPhysicsEvent(block, block.getBlockData()),
                    () -> block.getBlockData().isSupported(block) ? List.of(block) : become(block, Material.AIR));
            case "decay" -> fire(server, line, new LeavesDecayEvent(block), () -> become(block, Material.AIR));
            case "tree" -> {
                List<BlockState> states = new ArrayList<>();
                for (int dy = 0; dy < 4; dy++) states.add(state(server, block.getRelative(0, dy, 0), dy < 3 ? "oak_log" : "oak_leaves"));
                var e = new StructureGrowEvent(block.getLocation(), null, false, null, states);
                fire(server, line, e, () -> set(e.getBlocks()));
            }
            case "fertilize" -> { var e = new BlockFertilizeEvent(block, null, List.of(state(server, block, arg))); fire(server, line, e, () -> set(e.getBlocks())); }
            case "sponge" -> {
                List<BlockState> water = new ArrayList<>();
                for (BlockFace f : List.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN))
                    if (block.getRelative(f).getType() == Material.WATER) water.add(state(server, block.getRelative(f), "air"));
                var e = new SpongeAbsorbEvent(block, water);
                fire(server, line, e, () -> set(e.getBlocks()));
            }
            case "level" -> {
                var e = new FluidLevelChangeEvent(block, server.createBlockData(arg));
                fire(server, line, e, () -> { block.setBlockData(e.getNewData()); return List.of(block); });
            }
            case "entity" -> {
                Entity entity = new Entity(UUID.randomUUID(), block.getLocation());
                BlockData to = server.createBlockData(arg);
                fire(server, line, new EntityChangeBlockEvent(entity, block, to), () -> { block.setBlockData(to); return List.of(block); });
                entity.remove();
            }
            default -> throw new IllegalArgumentException("Unknown world change: " + w[1]);
        }
    }

    /** Fires the event; unless cancelled, makes the change and prints the blocks it returns. */
    private static void fire(StandInServer server, String line, Event event, Supplier<List<Block>> change) {
        server.getPluginManager().callEvent(event);
        if (((Cancellable) event).isCancelled()) {
            System.out.println("[start] " + line.trim() + " cancelled");
            return;
        }
        for (Block b : change.get())
            System.out.println("[start] " + b.getX() + " " + b.getY() + " " + b.getZ() + " " + b.getBlockData().getAsString());
    }

    /** The block's state with the given block data. */
    private static BlockState state(StandInServer server, Block block, String data) {
        BlockState state = block.getState();
        state.setBlockData(server.createBlockData(data));
        return state;
    }

    private static List<Block> set(List<BlockState> states) {
        states.forEach(s -> s.update(true, false));
        return states.stream().map(BlockState::getBlock).toList();
    }

    private static List<Block> become(Block block, Material type) {
        block.setType(type);
        return List.of(block);
    }

    private static BlockFace opposite(BlockFace face) {
        for (BlockFace f : BlockFace.values())
            if (f.getModX() == -face.getModX() && f.getModY() == -face.getModY() && f.getModZ() == -face.getModZ()) return f;
        return face;
    }
}
