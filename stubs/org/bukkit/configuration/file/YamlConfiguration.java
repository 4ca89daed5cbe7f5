// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.AnchorNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * YAML on SnakeYAML, keeping comments: the comment lines above a key and after its value are kept
 * with the key (without "#" and one following space; blank lines as null entries) and written back
 * on save. Comment lines before the
 * first blank line of the file's first comment block form the header.
 */
public class YamlConfiguration extends FileConfiguration {
    /** Exposes SnakeYAML's construction of one node. */
    private static final class Constructor extends SafeConstructor {
        Constructor(LoaderOptions options) { super(options); }
        Object construct(Node node) { return constructObject(node); }
        void flatten(MappingNode node) { flattenMapping(node); }
    }

    private final LoaderOptions loaderOptions = new LoaderOptions();
    private final DumperOptions dumperOptions = new DumperOptions();
    private final Constructor constructor;
    private final Representer representer;
    private final Yaml yaml;

    public YamlConfiguration() {
        loaderOptions.setProcessComments(true);
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        dumperOptions.setProcessComments(true);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        // The indent and width are fixed here. Bukkit reads them from its YamlConfigurationOptions
        // on every save, and its default width is 80, so long values are wrapped far sooner there.
        dumperOptions.setWidth(4096);
        dumperOptions.setSplitLines(false);
        // A plain SafeConstructor and Representer are used. Maps that carry Bukkit's "==" type key
        // therefore stay plain maps on load, and ConfigurationSerializable values are not written
        // through serialize(). Bukkit's YamlConstructor and YamlRepresenter handle both.
        constructor = new Constructor(loaderOptions);
        representer = new Representer(dumperOptions);
        yaml = new Yaml(constructor, representer, dumperOptions, loaderOptions);
    }

    // ---- reading

    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        if (contents == null) throw new IllegalArgumentException("Contents cannot be null");
        Node node;
        try (Reader reader = new StringReader(contents)) {
            node = yaml.compose(reader);
        } catch (YAMLException | java.io.IOException e) {
            throw new InvalidConfigurationException(e);
        } catch (ClassCastException e) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        if (node == null) return;
        if (!(node instanceof MappingNode root)) throw new InvalidConfigurationException("Top level is not a Map.");
        try {
            List<String> header = new ArrayList<>();
            if (!root.getValue().isEmpty()) {
                List<String> first = lines(root.getValue().getFirst().getKeyNode().getBlockComments());
                int blank = first.lastIndexOf(null);
                if (blank >= 0) {
                    header.addAll(first.subList(0, blank));
                    root.getValue().getFirst().getKeyNode().setBlockComments(
                            new ArrayList<>(root.getValue().getFirst().getKeyNode().getBlockComments().subList(blank + 1, first.size())));
                }
            } else {
                header.addAll(lines(root.getBlockComments()));
            }
            // Only a header is taken from the file. Comments after the last key are dropped on
            // load and never written back, whereas Bukkit keeps them as the footer in its options
            // and saves them again.
            options().setHeader(header);
            read(root, this);
        } catch (YAMLException | ClassCastException e) {
            throw new InvalidConfigurationException(e);
        }
    }

    private void read(MappingNode node, ConfigurationSection section) {
        constructor.flatten(node);
        for (NodeTuple t : node.getValue()) {
            Node keyNode = t.getKeyNode();
            String key = String.valueOf(constructor.construct(keyNode));
            Node value = t.getValueNode();
            while (value instanceof AnchorNode a) value = a.getRealNode();
            if (value instanceof MappingNode m) read(m, section.createSection(key));
            else section.set(key, constructor.construct(value));
            section.setComments(key, lines(keyNode.getBlockComments()));
            section.setInlineComments(key, value instanceof MappingNode || value instanceof SequenceNode
                    ? lines(keyNode.getInLineComments()) : lines(value.getInLineComments()));
        }
    }

    private static List<String> lines(List<CommentLine> comments) {
        List<String> out = new ArrayList<>();
        if (comments == null) return out;
        for (CommentLine c : comments) {
            String v = c.getValue();
            out.add(c.getCommentType() == CommentType.BLANK_LINE ? null : v.startsWith(" ") ? v.substring(1) : v);
        }
        return out;
    }

    // ---- writing

    @Override public String saveToString() {
        MappingNode node = write(this);
        List<String> header = options().getHeader();
        if (!header.isEmpty()) {
            List<CommentLine> lines = comments(header, CommentType.BLOCK);
            if (!node.getValue().isEmpty()) {
                lines.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
                Node firstKey = node.getValue().getFirst().getKeyNode();
                if (firstKey.getBlockComments() != null) lines.addAll(firstKey.getBlockComments());
                firstKey.setBlockComments(lines);
            } else {
                node.setBlockComments(lines);
            }
        }
        if (node.getValue().isEmpty() && header.isEmpty()) return "";
        StringWriter out = new StringWriter();
        yaml.serialize(node, out);
        String text = out.toString();
        return text.equals("{}\n") ? "" : text;
    }

    private MappingNode write(ConfigurationSection section) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (var entry : section.getValues(false).entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            Node keyNode = representer.represent(key);
            Node valueNode = value instanceof ConfigurationSection s ? write(s) : representer.represent(plain(value));
            keyNode.setBlockComments(comments(section.getComments(key), CommentType.BLOCK));
            List<CommentLine> inline = comments(section.getInlineComments(key), CommentType.IN_LINE);
            if (valueNode instanceof MappingNode || valueNode instanceof SequenceNode) keyNode.setInLineComments(inline);
            else valueNode.setInLineComments(inline);
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    /** Sections inside lists or maps become plain maps. */
    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection s) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String k : s.getKeys(false)) m.put(k, plain(s.get(k, null)));
            return m;
        }
        if (value instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            for (Object o : l) out.add(plain(o));
            return out;
        }
        if (value instanceof Map<?, ?> m) {
            Map<Object, Object> out = new LinkedHashMap<>();
            for (var e : m.entrySet()) out.put(e.getKey(), plain(e.getValue()));
            return out;
        }
        return value;
    }

    private static List<CommentLine> comments(List<String> lines, CommentType type) {
        List<CommentLine> out = new ArrayList<>();
        if (lines == null) return out;
        for (String line : lines) {
            if (line == null) out.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            else out.add(new CommentLine(null, null, line.isEmpty() ? "" : " " + line, type));
        }
        return out;
    }

    // ---- static loading

    /** Loads a file; a missing or invalid file gives an empty configuration (the error is logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (java.io.FileNotFoundException ignored) {
            // an absent file is an empty configuration
        } catch (Exception ex) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    /** Loads from a reader; invalid text gives an empty configuration (the error is logged). */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (Exception ex) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }
}
