/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * One owner's texts: the lang/*.yml files packaged with the owner, copied once into
 * <dataFolder>/lang/ and read from there, with the packaged file as the fallback for keys an older
 * copy lacks. Keys are looked up for a language such as "de_at", then "de", then "en", and give the
 * key itself when absent (reported once in the log). Values fill {name} placeholders from
 * name/value argument pairs. ref(key) is the translation key "<owner-lowercase>:<key>", which this
 * Lang answers through Adventure's GlobalTranslator, so Component.translatable(ref) renders in
 * each viewer's language.
 */
package Brirotor.brirotor_core.lang;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.translation.GlobalTranslator;
import net.kyori.adventure.translation.Translator;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public final class Lang {
    public static final String DEFAULT_LANGUAGE = "en";
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_.-]+)}");

    private final Plugin owner;
    private final String prefix;
    /** code → key → text, from the data folder and from the packaged files. */
    private final Map<String, Map<String, String>> files = new HashMap<>();
    private final Map<String, Map<String, String>> packaged = new HashMap<>();
    private final Set<String> reported = ConcurrentHashMap.newKeySet();
    private final Translator translator;

    Lang(Plugin owner) {
        this.owner = owner;
        this.prefix = owner.getName().toLowerCase(Locale.ROOT) + ":";
        load();
        String id = owner.getName().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        this.translator = new Translator() {
            @Override public Key name() { return Key.key("brirotor_core", "lang-" + id); }
            @Override public MessageFormat translate(String key, Locale locale) {
                if (!key.startsWith(prefix)) return null;
                String text = lookup(code(locale), key.substring(prefix.length()));
                if (text == null) return null;
                // Quoted whole, so braces and apostrophes in the text stay literal.
                return new MessageFormat("'" + text.replace("'", "''") + "'", locale);
            }
        };
        GlobalTranslator.translator().addSource(translator);
    }

    /** Removes this Lang from the GlobalTranslator (owner disabled or registered again). */
    void close() {
        GlobalTranslator.translator().removeSource(translator);
    }

    // ---- loading -------------------------------------------------------------------------------

    private void load() {
        Path folder = owner.getDataFolder().toPath().resolve("lang");
        for (String name : packagedNames()) {
            String code = name.substring(0, name.length() - 4).toLowerCase(Locale.ROOT);
            try (InputStream in = owner.getResource("lang/" + name)) {
                if (in == null) continue;
                byte[] bytes = in.readAllBytes();
                packaged.put(code, parse(new String(bytes, StandardCharsets.UTF_8)));
                Path copy = folder.resolve(name);
                if (!Files.exists(copy)) {
                    Files.createDirectories(folder);
                    Files.write(copy, bytes);
                }
            } catch (IOException | RuntimeException ex) {
                owner.getLogger().warning("Could not read packaged lang/" + name + ": " + ex);
            }
        }
        if (Files.isDirectory(folder)) {
            try (Stream<Path> list = Files.list(folder)) {
                for (Path file : list.filter(p -> p.getFileName().toString().endsWith(".yml")).toList()) {
                    String name = file.getFileName().toString();
                    String code = name.substring(0, name.length() - 4).toLowerCase(Locale.ROOT);
                    try {
                        files.put(code, parse(Files.readString(file, StandardCharsets.UTF_8)));
                    } catch (IOException | RuntimeException ex) {
                        owner.getLogger().warning("Could not read " + file + ": " + ex);
                    }
                }
            } catch (IOException ex) {
                owner.getLogger().warning("Could not list " + folder + ": " + ex);
            }
        }
    }

    /** File names under lang/ in the owner's jar or class folder; "en.yml" is always tried. */
    private Set<String> packagedNames() {
        Set<String> names = new TreeSet<>(List.of(DEFAULT_LANGUAGE + ".yml"));
        try {
            var source = owner.getClass().getProtectionDomain().getCodeSource();
            if (source == null) return names;
            Path where = Path.of(source.getLocation().toURI());
            if (Files.isDirectory(where)) {
                Path dir = where.resolve("lang");
                if (Files.isDirectory(dir)) try (Stream<Path> list = Files.list(dir)) {
                    list.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".yml")).forEach(names::add);
                }
            } else if (Files.isRegularFile(where)) {
                try (ZipFile zip = new ZipFile(where.toFile())) {
                    zip.stream().map(e -> e.getName())
                            .filter(n -> n.startsWith("lang/") && n.endsWith(".yml") && n.indexOf('/', 5) < 0)
                            .forEach(n -> names.add(n.substring(5)));
                }
            }
        } catch (IOException | URISyntaxException | RuntimeException ignored) {
            // Only the default file is tried then.
        }
        return names;
    }

    private static Map<String, String> parse(String yaml) {
        Map<String, String> out = new HashMap<>();
        Object root = new Yaml().load(yaml);
        if (root instanceof Map<?, ?> map) flatten("", map, out);
        return out;
    }

    private static void flatten(String path, Map<?, ?> map, Map<String, String> out) {
        map.forEach((k, v) -> {
            String key = path.isEmpty() ? String.valueOf(k) : path + "." + k;
            if (v instanceof Map<?, ?> child) flatten(key, child, out);
            else if (v instanceof List<?> list) {
                List<String> lines = new ArrayList<>();
                list.forEach(line -> lines.add(String.valueOf(line)));
                out.put(key, String.join("\n", lines));
            } else if (v != null) out.put(key, String.valueOf(v));
        });
    }

    // ---- lookup --------------------------------------------------------------------------------

    static String code(Locale locale) {
        return locale == null ? DEFAULT_LANGUAGE : locale.toString().toLowerCase(Locale.ROOT);
    }

    private static String code(CommandSender sender) {
        return sender instanceof Player player ? code(player.locale()) : DEFAULT_LANGUAGE;
    }

    private static List<String> chain(String code) {
        List<String> chain = new ArrayList<>();
        String c = code == null ? DEFAULT_LANGUAGE : code.toLowerCase(Locale.ROOT).replace('-', '_');
        chain.add(c);
        int cut = c.indexOf('_');
        if (cut > 0) chain.add(c.substring(0, cut));
        if (!chain.contains(DEFAULT_LANGUAGE)) chain.add(DEFAULT_LANGUAGE);
        return chain;
    }

    /** The text of key for a language code, or null when no file has it. */
    String lookup(String code, String key) {
        List<String> chain = chain(code);
        for (String c : chain) {
            Map<String, String> texts = files.get(c);
            if (texts != null && texts.containsKey(key)) return texts.get(key);
        }
        for (String c : chain) {
            Map<String, String> texts = packaged.get(c);
            if (texts != null && texts.containsKey(key)) return texts.get(key);
        }
        return null;
    }

    private String raw(String code, String key) {
        String text = lookup(code, key);
        if (text != null) return text;
        if (reported.add(key)) owner.getLogger().warning("Missing lang key: " + key);
        return key;
    }

    /** True when some language file has the key (stand-in member, used by Core itself). */
    public boolean has(String key) {
        return lookup(DEFAULT_LANGUAGE, key) != null;
    }

    // ---- the members the callers use -----------------------------------------------------------

    public String ref(String key) {
        return prefix + key;
    }

    public void send(CommandSender sender, String key, Object... args) {
        for (String line : plain(sender, key, args).split("\n", -1)) sender.sendMessage(line);
    }

    public String plain(CommandSender sender, String key, Object... args) {
        return fill(raw(code(sender), key), localeOf(sender), args);
    }

    public String language(Player player) {
        for (String c : chain(code(player.locale()))) {
            if (files.containsKey(c) || packaged.containsKey(c)) return c;
        }
        return DEFAULT_LANGUAGE;
    }

    public String plain(String language, String key, Object... args) {
        return fill(raw(language, key), Locale.forLanguageTag(language.replace('_', '-')), args);
    }

    /** Section-sign legacy text; the stand-in's texts carry no colour codes, so it is the plain text. */
    public String text(CommandSender sender, String key, Object... args) {
        return plain(sender, key, args);
    }

    public Component component(CommandSender sender, String key, Object... args) {
        String text = raw(code(sender), key);
        Map<String, Object> values = values(args);
        Component out = Component.empty();
        Matcher m = PLACEHOLDER.matcher(text);
        int at = 0;
        while (m.find()) {
            if (m.start() > at) out = out.append(Component.text(text.substring(at, m.start())));
            if (!values.containsKey(m.group(1))) out = out.append(Component.text(m.group()));
            else if (values.get(m.group(1)) instanceof Component c) out = out.append(c);
            else out = out.append(Component.text(String.valueOf(values.get(m.group(1)))));
            at = m.end();
        }
        if (at < text.length()) out = out.append(Component.text(text.substring(at)));
        return out;
    }

    public void actionBar(Player player, String key, Object... args) {
        player.sendActionBar(component(player, key, args));
    }

    public ItemStack name(ItemStack stack, CommandSender viewer, String key, Object... args) {
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return stack;
        meta.displayName(component(viewer, key, args).decoration(TextDecoration.ITALIC, false));
        stack.setItemMeta(meta);
        return stack;
    }

    public ItemStack lore(ItemStack stack, CommandSender viewer, String key, Object... args) {
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return stack;
        List<Component> lines = new ArrayList<>();
        for (String line : plain(viewer, key, args).split("\n", -1)) {
            lines.add(Component.text(line, NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false));
        }
        meta.lore(lines);
        stack.setItemMeta(meta);
        return stack;
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static Locale localeOf(CommandSender sender) {
        return sender instanceof Player player && player.locale() != null ? player.locale() : Locale.ENGLISH;
    }

    private static Map<String, Object> values(Object[] args) {
        Map<String, Object> values = new HashMap<>();
        if (args != null) for (int i = 0; i + 1 < args.length; i += 2) values.put(String.valueOf(args[i]), args[i + 1]);
        return values;
    }

    private static String fill(String text, Locale locale, Object[] args) {
        Map<String, Object> values = values(args);
        if (values.isEmpty()) return text;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            String value = !values.containsKey(name) ? m.group()
                    : values.get(name) instanceof Component c ? plainText(c, locale) : String.valueOf(values.get(name));
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Stand-in member for Core's screens: a *Ref value (a ref token or plain text) as text in the
     * given locale. A token no Lang knows, or plain text, comes back unchanged.
     */
    public static String resolve(String refOrText, Locale locale) {
        if (refOrText == null) return "";
        return plainText(Component.translatable(refOrText), locale);
    }

    /** Stand-in member: a component as plain text, translatable parts rendered for the locale. */
    public static String plainText(Component component, Locale locale) {
        StringBuilder out = new StringBuilder();
        flattenText(GlobalTranslator.render(component, locale == null ? Locale.ENGLISH : locale), out);
        return out.toString();
    }

    private static void flattenText(Component c, StringBuilder out) {
        if (c instanceof TextComponent t) out.append(t.content());
        else if (c instanceof TranslatableComponent t) out.append(t.fallback() != null ? t.fallback() : t.key());
        for (Component child : c.children()) flattenText(child, out);
    }
}
