/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * A positional command argument: a word or an integer within a range, optional or not, with
 * suggestions for tab completion (Core filters them by the typed prefix, ignoring case).
 */
package Brirotor.brirotor_core.commands;

import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class Arg<T> {
    final String name;
    private final Function<String, T> parser;
    private BiFunction<CommandContext, String, List<String>> suggestions;
    boolean optional;

    private Arg(String name, Function<String, T> parser) {
        this.name = name;
        this.parser = parser;
    }

    public static Arg<String> word(String name) {
        return new Arg<>(name, s -> s);
    }

    public static Arg<Integer> integer(String name, int min, int max) {
        return new Arg<>(name, s -> {
            int value;
            try {
                value = Integer.parseInt(s);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException(name + " must be a whole number");
            }
            if (value < min || value > max)
                throw new IllegalArgumentException(name + " must be between " + min + " and " + max);
            return value;
        });
    }

    public Arg<T> suggests(BiFunction<CommandContext, String, List<String>> suggestions) {
        this.suggestions = suggestions;
        return this;
    }

    public Arg<T> optional() {
        this.optional = true;
        return this;
    }

    /** Throws IllegalArgumentException with the reason when the token is not a value. */
    T parse(String token) {
        return parser.apply(token);
    }

    String usage() {
        return optional ? "[" + name + "]" : "<" + name + ">";
    }

    List<String> suggest(CommandContext ctx, String prefix) {
        if (suggestions == null) return List.of();
        List<String> all = suggestions.apply(ctx, prefix);
        if (all == null) return List.of();
        String p = prefix.toLowerCase(Locale.ROOT);
        return all.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(p)).toList();
    }
}
