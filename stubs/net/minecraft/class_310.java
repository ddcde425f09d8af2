package net.minecraft;

/** Stand-in for Minecraft's MinecraftClient. */
public class class_310 extends class_1255 {
    private static final class_310 INSTANCE = new class_310();
    public class_437 field_1755; public class_746 field_1724; public class_638 field_1687; public final class_327 field_1772 = new class_327(); public class_634 networkHandler;
    public static class_310 method_1551() { return INSTANCE; }
    public class_634 method_1562() { return networkHandler; }
    /** A screen gets the size of an 854 by 480 window at GUI scale 2. */
    public void method_1507(class_437 screen) { field_1755 = screen; if (screen != null) { screen.field_22789 = 427; screen.field_22790 = 240; } }
}
