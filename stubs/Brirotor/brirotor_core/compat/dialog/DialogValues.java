/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * The answers of a dialog's inputs by key; null for a key that was not asked.
 */
package Brirotor.brirotor_core.compat.dialog;

import java.util.Map;

public final class DialogValues {
    private final Map<String, String> texts;
    private final Map<String, Float> numbers;

    DialogValues(Map<String, String> texts, Map<String, Float> numbers) {
        this.texts = texts;
        this.numbers = numbers;
    }

    public String getText(String key) {
        return texts.get(key);
    }

    public Float getFloat(String key) {
        return numbers.get(key);
    }
}
