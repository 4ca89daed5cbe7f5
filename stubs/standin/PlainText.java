// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package standin;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.KeybindComponent;
import net.kyori.adventure.text.NBTComponent;
import net.kyori.adventure.text.ScoreComponent;
import net.kyori.adventure.text.SelectorComponent;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.TranslationArgument;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.translation.GlobalTranslator;

/**
 * Turns Adventure components into the plain text the stand-in prints: translatable parts are
 * rendered through {@link GlobalTranslator} in the receiver's locale first; a chat button that
 * runs a command is shown as {@code " [/command]"} after its text, one that suggests text as
 * {@code " [suggest: text]"}; legacy section-sign colour codes are removed.
 */
public final class PlainText {
    private static final Pattern LEGACY = Pattern.compile("(?i)\u00a7[0-9a-fk-orx]");
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?s");

    private PlainText() {
    }

    /** The plain text of a component in English. */
    public static String of(Component component) {
        return of(component, Locale.US);
    }

    /** The plain text of a component as a client with this locale shows it. */
    public static String of(Component component, Locale locale) {
        if (component == null) return "";
        Component rendered = GlobalTranslator.render(component, locale == null ? Locale.US : locale);
        StringBuilder out = new StringBuilder();
        flatten(rendered, locale, out);
        return strip(out.toString());
    }

    /** Removes legacy colour codes such as {@code §a}. */
    public static String strip(String text) {
        return text == null ? "" : LEGACY.matcher(text).replaceAll("");
    }

    /** Parses a locale string such as {@code en_us} or {@code de}. */
    public static Locale locale(String code) {
        if (code == null || code.isBlank()) return Locale.US;
        String[] parts = code.split("[_-]");
        return parts.length > 1 ? Locale.of(parts[0], parts[1].toUpperCase(Locale.ROOT)) : Locale.of(parts[0]);
    }

    private static void flatten(Component c, Locale locale, StringBuilder out) {
        if (c instanceof TextComponent text) {
            out.append(text.content());
        } else if (c instanceof TranslatableComponent tr) {
            String pattern = tr.fallback() != null ? tr.fallback() : tr.key();
            List<TranslationArgument> args = tr.arguments();
            Matcher m = ARG.matcher(pattern);
            StringBuilder sb = new StringBuilder();
            int next = 0;
            while (m.find()) {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                String value = "";
                if (index >= 0 && index < args.size()) {
                    StringBuilder arg = new StringBuilder();
                    flatten(args.get(index).asComponent(), locale, arg);
                    value = arg.toString();
                }
                m.appendReplacement(sb, Matcher.quoteReplacement(value));
            }
            m.appendTail(sb);
            out.append(sb.toString().replace("%%", "%"));
        } else if (c instanceof KeybindComponent key) {
            out.append(key.keybind());
        } else if (c instanceof SelectorComponent selector) {
            out.append(selector.pattern());
        } else if (c instanceof ScoreComponent score) {
            out.append(score.name());
        } else if (c instanceof NBTComponent<?, ?> nbt) {
            out.append(nbt.nbtPath());
        }
        for (Component child : c.children()) flatten(child, locale, out);
        ClickEvent click = c.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.RUN_COMMAND) {
            out.append(" [").append(click.value()).append(']');
        } else if (click != null && click.action() == ClickEvent.Action.SUGGEST_COMMAND) {
            out.append(" [suggest: ").append(click.value()).append(']');
        }
    }
}
