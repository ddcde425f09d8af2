package org.mtr.mod;

import org.mtr.core.Main;

/** Stand-in for MTR's mod entry. */
public final class Init {
    private static Main main;
    public static void start(Main core) { main = core; }
}
