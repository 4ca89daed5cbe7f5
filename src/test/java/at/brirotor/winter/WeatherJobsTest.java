/*
 * Snowfall, storms, weather, blizzard zones, world events and spawn weights, each run through the
 * plug-in on the stand-in server.
 */
package at.brirotor.winter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Brirotor.brirotor_core.CorePlugin;
import Brirotor.brirotor_core.CoreServices;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.WeatherType;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WeatherJobsTest {

    /**
     * Core's services, reached through its plug-in instance.
     */
    private static CoreServices core(TestServer s) {
        return ((CorePlugin) s.server.getPluginManager().getPlugin("brirotor_core")).services();
    }

    @Test
    void snowfallFallsAroundPlayersUntilTheySwitchItOff(@TempDir Path dir) {
        try (TestServer s = TestServer.full(dir)) {
            s.run("winter setdate 2026-12-20");
            Player bob = s.player("Bob");
            // Eight ticks are enough for snowfall to send dust particles to the player.
            s.tick(8);
            assertTrue(bob.particles(Particle.DUST) > 0);
            // The toggle replies with "off" and stores the choice in Core's per-player preferences
            // under "snowfall", read here with true as the default.
            assertTrue(s.say("@Bob winter snowfall").contains("off"));
            assertFalse(core(s).settings().prefs().bool(s.bootstrap(), bob, "snowfall", true));
            // With snowfall off, the dust count stays the same over 20 ticks.
            int shown = bob.particles(Particle.DUST);
            s.tick(20);
            assertEquals(shown, bob.particles(Particle.DUST));
            // Asking for full storm effects brings the dust back within 8 ticks.
            assertTrue(s.say("@Bob winter storm effects").contains("full storm effects"));
            s.tick(8);
            assertTrue(bob.particles(Particle.DUST) > shown);
        }
    }

    @Test
    void stormsStartShowThemselvesPauseTheWeatherAndStop(@TempDir Path dir) {
        try (TestServer s = TestServer.full(dir)) {
            s.run("winter setdate 2027-01-10");
            Player alex = s.player("Alex");
            // A player without operator rights can ask when the next storm comes but can't start
            // one.
            assertTrue(s.say("@Alex winter storm").contains("next storm"));
            assertTrue(s.say("@Alex winter storm blizzard").contains("not allowed"));
            // The console may start a blizzard in a named world.
            assertTrue(s.say("winter storm blizzard world").contains("blizzard has started"));
            s.tick(20);
            // Within 20 ticks, a player in that world gets darkness, snowflakes and an action bar
            // warning, and the world's weather turns to storm.
            assertTrue(alex.hasPotionEffect(PotionEffectType.DARKNESS));
            assertTrue(alex.particles(Particle.SNOWFLAKE) > 0);
            assertTrue(alex.received().contains("[action bar] Find shelter from the blizzard!"));
            assertTrue(s.world.hasStorm());
            // The pause clears the world's storm while the blizzard itself keeps running, as the
            // query below shows.
            assertTrue(s.say("winter storm pause 5 world").contains("paused in world"));
            s.tick(20);
            assertFalse(s.world.hasStorm());
            assertTrue(s.say("@Alex winter storm").contains("blizzard is raging"));
            // After a stop, players get an end message within 20 ticks.
            assertTrue(s.say("winter storm stop").contains("stopped"));
            s.tick(20);
            assertTrue(alex.received().contains("The blizzard is over."));
            // A world name that doesn't exist is refused.
            assertTrue(s.say("winter storm snowstorm nowhere").contains("not possible"));
        }
    }

    @Test
    void weatherIsTakenOverInWinterHandedBackAfterAndPersonalAroundBlizzards(@TempDir Path dir) {
        try (TestServer s = TestServer.full(dir)) {
            // Core's client biome service records which players are shown snow and which get a
            // projected biome.
            var biomes = core(s).packages().clientBiomes();
            s.run("winter setdate 2027-01-10");
            Player alex = s.player("Alex");
            // In winter a snowstorm sets the world to storm and shows snow to the player.
            s.run("winter storm snowstorm");
            s.tick(20);
            assertTrue(s.world.hasStorm());
            assertNotNull(biomes.snowShown(s.bootstrap(), alex.getUniqueId()));
            // Out of season the plug-in hands the weather back: the storm ends and the snow view
            // is cleared.
            s.run("winter setdate 2026-07-01");
            s.tick(20);
            assertFalse(s.world.hasStorm());
            assertNull(biomes.snowShown(s.bootstrap(), alex.getUniqueId()));
            s.run("@Alex op");
            // A blizzard zone in summer leaves the world's weather alone but gives the nearby
            // player personal downfall and a biome projection.
            s.run("@Alex winter blizzard add north 8");
            s.tick(20);
            assertFalse(s.world.hasStorm());
            assertEquals(WeatherType.DOWNFALL, alex.getPlayerWeather());
            assertFalse(biomes.projection(s.bootstrap(), alex.getUniqueId()).isEmpty());
        }
    }

    @Test
    void blizzardZonesKeepFileAndRegionsInStepAndWeighOnPlayers(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.full(dir)) {
            s.run("winter setdate 2026-07-01");
            Player alex = s.player("Alex");
            Player bob = s.player("Bob");
            s.run("@Alex op");
            assertTrue(s.say("@Alex winter blizzard add north 8").contains("radius 8"));
            assertTrue(s.say("@Alex winter blizzard preset north extreme").contains("Extreme"));
            // "calm" is refused as a wind value.
            assertTrue(s.say("@Alex winter blizzard set north wind calm").contains("not a value"));
            assertTrue(s.say("winter blizzard list").contains("north (world 0, 0, r8)"));
            // Calling the handler with every argument null lists the zones, just like the command
            // without arguments.
            s.winter().commandBlizzard(s.server.getConsoleSender(), null, null, null, null);
            assertTrue(s.server.getConsoleSender().received().getLast().contains("north (world 0, 0, r8)"));
            Path file = dir.resolve("plugins/WinterIsComing/blizzards.yml");
            // The preset's values are written to blizzards.yml.
            assertTrue(Files.readString(file).contains("density: 400"));
            // Core's region service has a region named after the zone at the second player's spot.
            assertEquals("north", core(s).area().regions().at(bob.getLocation()).getFirst().name());
            // The operator moves to x 30, outside the 8-block radius, while the other player stays
            // inside.
            s.run("@Alex tp 30 65 0");
            s.tick(40);
            // Inside the zone the player gets darkness, snowflakes, sounds and a push.
            assertTrue(bob.hasPotionEffect(PotionEffectType.DARKNESS));
            assertTrue(bob.particles(Particle.SNOWFLAKE) > 0 && !bob.sounds().isEmpty());
            assertTrue(bob.getVelocity().length() > 0);
            // Outside the zone, the operator still sees snowfall dust.
            assertTrue(alex.particles(Particle.DUST) > 0);
            // Counts snow at y 65 over the square that spans the zone's radius around its centre.
            int snow = 0;
            for (int x = -8; x <= 8; x++)
                for (int z = -8; z <= 8; z++) if (s.world.getBlockAt(x, 65, z).getType() == Material.SNOW) snow++;
            assertTrue(snow > 0);
            s.run("@Alex winter blizzard menu");
            // Slot 0 picks the zone, and slot 9 then sets its preset to Light.
            s.run("@Alex click 0");
            assertTrue(s.say("@Alex click 9").contains("north is now Light"));
            // Removing the zone deletes both its region and its entry in the file.
            assertTrue(s.say("winter blizzard remove north").contains("removed"));
            assertTrue(core(s).area().regions().at(bob.getLocation()).isEmpty());
            assertFalse(Files.readString(file).contains("north"));
        }
    }

    @Test
    void worldEventsFollowTheSeasonAndSpawnWeightsApply(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.full(dir)) {
            Path config = dir.resolve("plugins/WinterIsComing/config.yml");
            // A creeper weight of 0 and a skeleton weight of 2 make the spawn results exact.
            Files.writeString(config, Files.readString(config)
                    .replace("skeleton-weight-at-peak: 1.5", "skeleton-weight-at-peak: 2.0")
                    .replace("creeper-weight-at-peak: 0.8", "creeper-weight-at-peak: 0.0"));
            s.run("winter reload");
            s.run("winter setdate 2026-12-24");
            assertEquals(Set.of("winter_season", "winter_christmas"), events(s));
            // Four spawns of each: with creeper weight 0 every creeper is dropped, and skeleton
            // weight 2 turns 4 spawns into 8 skeletons.
            for (int i = 0; i < 4; i++) {
                s.run("spawn 5 65 5 creeper");
                s.run("spawn 5 65 5 skeleton");
            }
            assertEquals(0, mobs(s, EntityType.CREEPER));
            assertEquals(8, mobs(s, EntityType.SKELETON));
            s.run("winter setdate 2026-07-01");
            // In summer no world events are active and spawns are unweighted, so one creeper spawn
            // gives one creeper.
            assertEquals(Set.of(), events(s));
            s.run("spawn 5 65 5 creeper");
            assertEquals(1, mobs(s, EntityType.CREEPER));
        }
    }

    private static Set<String> events(TestServer s) {
        // Collects the ids of the events active in the plug-in's "winter-is-coming" domain of
        // Core's event service.
        return core(s).events().domain(s.bootstrap(), "winter-is-coming").runtime().activeEvents().stream()
                .map(event -> event.definition().id()).collect(Collectors.toSet());
    }

    private static long mobs(TestServer s, EntityType type) {
        // Counts every entity of the given type in the world.
        return s.world.getEntities().stream().filter(e -> e.getType() == type).count();
    }
}
