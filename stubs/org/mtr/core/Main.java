package org.mtr.core;

import it.unimi.dsi.fastutil.objects.ObjectImmutableList;
import org.mtr.core.simulation.Simulator;

/** Stand-in for MTR's core. */
public class Main {
    private final ObjectImmutableList<Simulator> simulators;
    public Main(Simulator... simulators) { this.simulators = new ObjectImmutableList<>(simulators); }
}
