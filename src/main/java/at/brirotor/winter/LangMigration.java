/*
 * Upgrades the language files in one folder by turning placeholders such as <date> into {date},
 * backing up each changed file before replacing it.
 */
package at.brirotor.winter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Rewrites old angle-bracket placeholders in language files to the brace form. */
final class LangMigration {
    private LangMigration() {}

    static final java.util.regex.Pattern OLD = java.util.regex.Pattern.compile(
        "<(date|phase|strength|holiday|mode|blocks|seconds|pending|reason|input|days|percent)>");

    static String migrate(String value) {
        // Only the listed names are rewritten: "<days> left" becomes "{days} left", while an
        // unlisted tag such as <player> stays.
        return OLD.matcher(value).replaceAll("{$1}");
    }

    static int migrateFolder(
            Brirotor.brirotor_core._coreMethods.dataStorage.AtomicFilesInterface atomic,
            Path folder) throws java.io.IOException {
        // A missing folder counts as zero changed files.
        if (!Files.isDirectory(folder)) return 0;
        int changed = 0;
        try (var files = Files.list(folder)) {
            // Only .yml files directly in the folder are processed. They are collected into a list
            // before any file is written.
            for (Path file : files
                    .filter(path -> path.getFileName().toString().endsWith(".yml"))
                    .toList()) {
                String original = Files.readString(file, StandardCharsets.UTF_8);
                String migrated = migrate(original);
                // An unchanged file gets neither a backup nor a write.
                if (migrated.equals(original)) continue;
                // The original is copied beside itself, overwriting any older backup, before the
                // atomic write replaces it.
                Files.copy(file, file.resolveSibling(file.getFileName() + ".bak-1.2"),
                    StandardCopyOption.REPLACE_EXISTING);
                atomic.write(file, migrated.getBytes(StandardCharsets.UTF_8));
                changed++;
            }
        }
        return changed;
    }
}
