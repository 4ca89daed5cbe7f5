/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * The placeholder registry: namespaces per owner, rankings, and apply(), which resolves
 * %<ns>_<key>% tokens (the longest matching namespace wins; unknown tokens stay as they are).
 * Values not marked async-safe give "" off the main thread. Player values are computed for the
 * subject when it is online, viewer values for the viewer.
 */
package Brirotor.brirotor_core._advancedMethods.placeholderHandler;

import Brirotor.brirotor_core.lang.Lang;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Placeholders implements PlaceholderInterface {
    private static final Pattern TOKEN = Pattern.compile("%([^%\\s]+)%");
    private static final Pattern RANK = Pattern.compile("ranking_(.+)_(\\d+)_(name|value)");
    private final Thread main = Thread.currentThread();
    private final Map<String, PlaceholderNamespace> namespaces = new ConcurrentHashMap<>();
    private final Map<String, Ranking> rankings = new ConcurrentHashMap<>();

    private record Scored(String name, double score) {}

    private record Ranking(Plugin owner, String labelRef, Supplier<List<Scored>> rows) {}

    @Override public PlaceholderNamespace register(Plugin owner, String namespace) {
        String ns = namespace.toLowerCase(Locale.ROOT);
        if (ns.equals("ranking")) throw new IllegalArgumentException("Namespace ranking is Core's own");
        PlaceholderNamespace old = namespaces.get(ns);
        if (old != null && !old.owner.getName().equals(owner.getName()))
            throw new IllegalStateException("Namespace " + ns + " belongs to " + old.owner.getName());
        PlaceholderNamespace created = new PlaceholderNamespace(owner, ns);
        namespaces.put(ns, created);
        return created;
    }

    @Override public <R> void ranking(Plugin owner, String id, String labelRef, Supplier<? extends Collection<R>> rows,
            Function<R, String> name, ToDoubleFunction<R> score) {
        String key = id.toLowerCase(Locale.ROOT);
        Ranking old = rankings.get(key);
        if (old != null && !old.owner.getName().equals(owner.getName()))
            throw new IllegalStateException("Ranking " + key + " belongs to " + old.owner.getName());
        if (rows == null) {
            rankings.remove(key);
            return;
        }
        rankings.put(key, new Ranking(owner, labelRef, () -> rows.get().stream()
                .map(r -> new Scored(name.apply(r), score.applyAsDouble(r)))
                .sorted(Comparator.comparingDouble(Scored::score).reversed().thenComparing(Scored::name))
                .toList()));
    }

    @Override public String apply(Player viewer, OfflinePlayer subject, String text) {
        if (text == null) return "";
        Matcher m = TOKEN.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String value = resolve(viewer, subject, m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** The value of one token without the percent signs, or null when no placeholder has it. */
    private String resolve(Player viewer, OfflinePlayer subject, String token) {
        String lower = token.toLowerCase(Locale.ROOT);
        if (lower.startsWith("ranking_")) return ranked(viewer, lower);
        PlaceholderNamespace best = null;
        for (PlaceholderNamespace ns : namespaces.values()) {
            if (lower.startsWith(ns.name + "_") && (best == null || ns.name.length() > best.name.length())) best = ns;
        }
        if (best == null) return null;
        PlaceholderValue value = best.values.get(token.substring(best.name.length() + 1));
        if (value == null) return null;
        if (!value.asyncSafe && Thread.currentThread() != main) return "";
        Player who = switch (value.kind) {
            case GLOBAL -> null;
            case VIEWER -> viewer;
            case PLAYER -> subject instanceof Player p ? p : subject == null ? null : Bukkit.getPlayer(subject.getUniqueId());
        };
        if (value.kind != PlaceholderValue.Kind.GLOBAL && who == null) return "";
        try {
            Object result = value.value.apply(who);
            return result == null ? "" : String.valueOf(result);
        } catch (RuntimeException ex) {
            best.owner.getLogger().warning("Placeholder %" + token + "% failed: " + ex);
            return "";
        }
    }

    private String ranked(Player viewer, String token) {
        if (token.endsWith("_label")) {
            Ranking ranking = rankings.get(token.substring("ranking_".length(), token.length() - "_label".length()));
            return ranking == null ? null : Lang.resolve(ranking.labelRef, viewer == null ? Locale.ENGLISH : viewer.locale());
        }
        Matcher m = RANK.matcher(token);
        if (!m.matches()) return null;
        Ranking ranking = rankings.get(m.group(1));
        if (ranking == null) return null;
        if (Thread.currentThread() != main) return "";
        List<Scored> rows = ranking.rows.get();
        int n = Integer.parseInt(m.group(2));
        if (n < 1 || n > rows.size()) return "";
        Scored row = rows.get(n - 1);
        if (m.group(3).equals("name")) return row.name;
        return row.score == Math.rint(row.score) ? String.valueOf((long) row.score) : String.valueOf(row.score);
    }

    /** Stand-in member: called by Core when the owner is disabled. */
    public void ownerDisabled(Plugin owner) {
        namespaces.values().removeIf(ns -> ns.owner.getName().equals(owner.getName()));
        rankings.values().removeIf(r -> r.owner.getName().equals(owner.getName()));
    }
}
