package net.minecraft;

/** Stand-in for Minecraft's Text. */
public interface class_2561 {
    /**
     * Keeps the raw key and arguments as text; Minecraft translates the key when shown.
     */
    static class_5250 method_43469(String key, Object... args) { return new class_5250(key, args); }
    static class_5250 method_43471(String key) { return new class_5250(key); }
}
