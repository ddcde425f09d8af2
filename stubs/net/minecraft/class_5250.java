package net.minecraft;

import java.util.Arrays;

/** Stand-in for Minecraft's MutableText. */
public class class_5250 implements class_2561 {
    private String text;
    class_5250(String key, Object... args) { text = key + (args.length > 0 ? Arrays.toString(args) : ""); }
    /**
     * Puts a space before the appended text, unlike Minecraft's append.
     */
    public class_5250 method_10852(class_2561 other) { text += " " + other; return this; }
    @Override
    public String toString() { return text; }
}
