/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * What a player picker offers: title and subtitle refs, candidate sources, whether the viewer is
 * listed, a rule per candidate and what happens on confirm.
 */
package Brirotor.brirotor_core.picker;

import Brirotor.brirotor_core.panel.Result;

import java.util.List;
import java.util.function.BiFunction;

import org.bukkit.entity.Player;

public final class PlayerPick {
    final String titleRef;
    final String subtitleRef;
    final List<PlayerSource> sources;
    final boolean includeSelf;
    final BiFunction<Player, Candidate, PickVerdict> rule;
    final BiFunction<Player, Picks, Result> onPick;

    private PlayerPick(Builder b) {
        titleRef = b.titleRef;
        subtitleRef = b.subtitleRef;
        sources = b.sources;
        includeSelf = b.includeSelf;
        rule = b.rule;
        onPick = b.onPick;
    }

    public static Builder builder(String titleRef) {
        return new Builder(titleRef);
    }

    public static final class Builder {
        private final String titleRef;
        private String subtitleRef;
        private List<PlayerSource> sources = List.of(PlayerSource.ONLINE);
        private boolean includeSelf;
        private BiFunction<Player, Candidate, PickVerdict> rule = (p, c) -> PickVerdict.ok();
        private BiFunction<Player, Picks, Result> onPick = (p, picks) -> Result.ok();

        private Builder(String titleRef) {
            this.titleRef = titleRef;
        }

        public Builder subtitle(String ref) { subtitleRef = ref; return this; }
        public Builder sources(PlayerSource... sources) { this.sources = List.of(sources); return this; }
        public Builder includeSelf(boolean includeSelf) { this.includeSelf = includeSelf; return this; }
        public Builder rule(BiFunction<Player, Candidate, PickVerdict> rule) { this.rule = rule; return this; }
        public Builder onPick(BiFunction<Player, Picks, Result> onPick) { this.onPick = onPick; return this; }
        public PlayerPick build() { return new PlayerPick(this); }
    }
}
