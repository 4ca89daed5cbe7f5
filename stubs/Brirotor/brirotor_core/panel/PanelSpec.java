/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * How a named panel is shown: who may open it, how it renders, and what runs when it cannot.
 */
package Brirotor.brirotor_core.panel;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.entity.Player;

public final class PanelSpec {
    final String titleRef;
    final Predicate<Player> access;
    final Function<PanelContext, Panel> render;
    final boolean dialogFallback;
    final Consumer<Player> fallback;
    final BiConsumer<Player, FallbackContext> contextFallback;

    private PanelSpec(Builder b) {
        this.titleRef = b.titleRef;
        this.access = b.access;
        this.render = b.render;
        this.dialogFallback = b.dialogFallback;
        this.fallback = b.fallback;
        this.contextFallback = b.contextFallback;
    }

    public static Builder builder(String titleRef) {
        return new Builder(titleRef);
    }

    public static final class Builder {
        private final String titleRef;
        private Predicate<Player> access = p -> true;
        private Function<PanelContext, Panel> render;
        private boolean dialogFallback;
        private Consumer<Player> fallback;
        private BiConsumer<Player, FallbackContext> contextFallback;

        private Builder(String titleRef) {
            this.titleRef = titleRef;
        }

        public Builder access(Predicate<Player> access) {
            this.access = access;
            return this;
        }

        public Builder render(Function<PanelContext, Panel> render) {
            this.render = render;
            return this;
        }

        public Builder dialogFallback(boolean dialogFallback) {
            this.dialogFallback = dialogFallback;
            return this;
        }

        public Builder fallback(Consumer<Player> fallback) {
            this.fallback = fallback;
            return this;
        }

        public Builder contextFallback(BiConsumer<Player, FallbackContext> contextFallback) {
            this.contextFallback = contextFallback;
            return this;
        }

        public PanelSpec build() {
            return new PanelSpec(this);
        }
    }
}
