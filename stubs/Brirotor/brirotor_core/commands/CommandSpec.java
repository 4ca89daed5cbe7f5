/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * An immutable command tree: a name with aliases, a handler, permission and player-only rules,
 * a visibility test (a hidden node neither shows nor runs), positional arguments and children.
 * Built with CommandSpec.command(name)...build().
 */
package Brirotor.brirotor_core.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.command.CommandSender;

public final class CommandSpec {
    final String name;
    final List<String> aliases;
    final Consumer<CommandContext> handler;
    final String permission;
    final boolean playerOnly;
    final List<Predicate<CommandSender>> visible;
    final List<Arg<?>> args;
    final List<CommandSpec> children;

    private CommandSpec(Builder b) {
        name = b.name;
        aliases = List.copyOf(b.aliases);
        handler = b.handler;
        permission = b.permission;
        playerOnly = b.playerOnly;
        visible = List.copyOf(b.visible);
        args = List.copyOf(b.args);
        children = b.children.stream().map(Builder::build).toList();
    }

    public static Builder command(String name) {
        return new Builder(name);
    }

    boolean visibleTo(CommandSender sender) {
        for (Predicate<CommandSender> test : visible) if (!test.test(sender)) return false;
        return true;
    }

    public static final class Builder {
        private final String name;
        private final List<String> aliases = new ArrayList<>();
        private Consumer<CommandContext> handler;
        private String permission;
        private boolean playerOnly;
        private final List<Predicate<CommandSender>> visible = new ArrayList<>();
        private final List<Arg<?>> args = new ArrayList<>();
        private final List<Builder> children = new ArrayList<>();

        private Builder(String name) {
            this.name = name;
        }

        public Builder aliases(String... aliases) { this.aliases.addAll(List.of(aliases)); return this; }

        public Builder executes(Consumer<CommandContext> handler) { this.handler = handler; return this; }

        public Builder sub(String name, Function<Builder, Builder> child) {
            children.add(child.apply(new Builder(name)));
            return this;
        }

        public Builder permission(String permission) { this.permission = permission; return this; }

        public Builder playerOnly() { this.playerOnly = true; return this; }

        public Builder visibleWhen(BooleanSupplier test) { visible.add(sender -> test.getAsBoolean()); return this; }

        public Builder visibleWhen(Predicate<CommandSender> test) { visible.add(test); return this; }

        public Builder arg(Arg<?> arg) { args.add(arg); return this; }

        public CommandSpec build() { return new CommandSpec(this); }
    }
}
