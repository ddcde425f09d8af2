package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's DrawContext: it records what is drawn. */
public record class_332(int method_51443, List<String> drawn) {
    public void method_25294(int x1, int y1, int x2, int y2, int color) { drawn.add(String.format("fill (%d, %d)-(%d, %d) #%08x", x1, y1, x2, y2, color)); }
    /**
     * Returns x itself; Minecraft returns the x where the text ends.
     */
    public int method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) { drawn.add(String.format("text \"%s\" at (%d, %d) #%06x", text, x, y, color)); return x; }
}
