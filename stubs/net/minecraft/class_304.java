package net.minecraft;

import java.util.*;

/** Stand-in for Minecraft's KeyBinding; the host presses keys. */
public class class_304 {
    private static final List<class_304> ALL = new ArrayList<>(); private final int code; private int presses;
    public class_304(String name, int code, String category) { this.code = code; ALL.add(this); }
    /**
     * Presses every binding with this code; Minecraft keeps only one binding per key.
     */
    public static void press(int code) { for (class_304 key : ALL) if (key.code == code) key.presses++; }
    public boolean method_1436() { return presses > 0 && presses-- > 0; }
}
