/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * One dialog input: a text line of at most maxLength, or a number in [min, max] snapped to step
 * (a blank answer means initial).
 */
package Brirotor.brirotor_core.compat.dialog;

import net.kyori.adventure.text.Component;

public final class DialogInput {
    final String key;
    final Component label;
    final boolean number;
    final int maxLength;
    final float min;
    final float max;
    final float step;
    final float initial;

    private DialogInput(String key, Component label, boolean number, int maxLength, float min, float max,
                        float step, float initial) {
        this.key = key;
        this.label = label;
        this.number = number;
        this.maxLength = maxLength;
        this.min = min;
        this.max = max;
        this.step = step;
        this.initial = initial;
    }

    public static TextBuilder text(String key, Component label) {
        return new TextBuilder(key, label);
    }

    public static NumberBuilder numberRange(String key, Component label, float min, float max) {
        return new NumberBuilder(key, label, min, max);
    }

    public static final class TextBuilder {
        private final String key;
        private final Component label;
        private int maxLength = 256;

        private TextBuilder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public TextBuilder maxLength(int maxLength) { this.maxLength = maxLength; return this; }

        public DialogInput build() {
            return new DialogInput(key, label, false, maxLength, 0, 0, 0, 0);
        }
    }

    public static final class NumberBuilder {
        private final String key;
        private final Component label;
        private final float min;
        private final float max;
        private float step;
        private float initial;

        private NumberBuilder(String key, Component label, float min, float max) {
            this.key = key;
            this.label = label;
            this.min = min;
            this.max = max;
            this.initial = min;
        }

        public NumberBuilder step(float step) { this.step = step; return this; }
        public NumberBuilder initial(float initial) { this.initial = initial; return this; }
        public NumberBuilder width(int width) { return this; }

        public DialogInput build() {
            return new DialogInput(key, label, true, 0, min, max, step, initial);
        }
    }
}
