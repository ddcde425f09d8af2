package org.mtr.core.simulation;

import it.unimi.dsi.fastutil.objects.ObjectArraySet;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.mtr.core.data.Siding;

/** Stand-in for MTR's simulator of one dimension. */
public class Simulator {
    public final String dimension; public final ObjectArraySet<Siding> sidings = new ObjectArraySet<>(); private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public Simulator(String dimension) { this.dimension = dimension; }
    public void run(Runnable task) { tasks.add(task); }
    public void tick() { for (Runnable task; (task = tasks.poll()) != null; ) task.run(); }
}
