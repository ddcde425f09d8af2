package net.minecraft;

import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Stand-in for Minecraft's ThreadExecutor: execute queues; the host runs the tasks. */
public abstract class class_1255 {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /**
     * Queues even when called on the executor's own thread, where Minecraft runs the task at once.
     */
    public void execute(Runnable task) { tasks.add(task); }
    public void runTasks() { for (Runnable task; (task = tasks.poll()) != null; ) task.run(); }
}
