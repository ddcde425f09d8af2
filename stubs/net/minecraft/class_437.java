package net.minecraft;

/** Stand-in for Minecraft's Screen. */
public abstract class class_437 {
    public int field_22789, field_22790;
    protected class_437(class_2561 title) {}
    /**
     * Draws nothing; Minecraft's Screen draws its widgets.
     */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {}
}
