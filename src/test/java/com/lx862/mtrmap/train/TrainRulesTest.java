/*
 * Checks TrainFrameCodec, TrainFrameAssembly and TrainAnchorBuffer without the game, on a
 * two-train frame whose car ends are easy to follow.
 */
package com.lx862.mtrmap.train;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import org.junit.jupiter.api.Test;

class TrainRulesTest {
    /** Train 7, two cars behind its head at x, and train 8 with no cars. */
    static TrainSnapshot.Frame frame(long sequence, double x) {
        // Cars run from x to x - 20 and from x - 20 to x - 40 along z 0, and train 8's empty ends
        // make it the one unlocatable train.
        return new TrainSnapshot.Frame(sequence, 5, List.of(new TrainSnapshot.Pose(7, 1, x, 64, 0, new double[] {x, 0, x - 20, 0, x - 20, 0, x - 40, 0}), new TrainSnapshot.Pose(8, 1, 0, 64, 0, new double[0])));
    }

    @Test
    void codecRefusesTruncatedOrTrailingInput() {
        byte[] frame = TrainFrameCodec.frame(frame(3, 100));
        // One byte short fails while reading the second train's car count; one byte extra fails
        // the trailing check.
        for (byte[] wrong : List.of(Arrays.copyOf(frame, frame.length - 1), Arrays.copyOf(frame, frame.length + 1))) assertThrows(RuntimeException.class, () -> TrainFrameCodec.frame(wrong));
    }

    @Test
    void assemblyJoinsPartsInAnyOrderAndRefusesDisagreeingOrRepeatedParts() {
        // Two parts, three bytes in all, so part 1 alone leaves the transfer open.
        TrainFrameAssembly assembly = new TrainFrameAssembly(2, 3, 0);
        assertFalse(assembly.add(1, 2, 3, new byte[] {3}));
        // Repeated, another count or size, out of range
        for (int[] part : new int[][] {{1, 2, 3}, {0, 3, 3}, {0, 2, 4}, {2, 2, 3}}) assertThrows(IllegalArgumentException.class, () -> assembly.add(part[0], part[1], part[2], new byte[1]));
        assertTrue(assembly.add(0, 2, 3, new byte[] {1, 2}));
        assertArrayEquals(new byte[] {1, 2, 3}, assembly.assemble());
    }

    @Test
    void bufferMovesCarsBetweenFramesCullsAndCounts() {
        TrainAnchorBuffer buffer = new TrainAnchorBuffer(); buffer.define(List.of(new TrainSnapshot.NamedDefinition(1, new TrainSnapshot.Definition(List.of(3.0, 3.0)))));
        // The repeated sequence 2 is refused even at a later time, so the sample stays at 500 ms
        // and ageNanos at 600 ms is 100 ms.
        assertTrue(buffer.accept(frame(1, 100), 0, 0) && buffer.accept(frame(2, 200), 500_000_000L, 0) && !buffer.accept(frame(2, 300), 600_000_000L, 0));
        assertEquals(List.of(1, 2, false, 100_000_000L), List.of(buffer.unlocatable(), buffer.trains(), buffer.slow(), buffer.ageNanos(600_000_000L)));
        // Midway from 100 to 200 halfway through the 500 ms between the samples
        assertTrue(buffer.animating(750_000_000L) && !buffer.animating(1_000_000_000L) && buffer.cars(750_000_000L, 0, -10, 1000, 10, 1).get(0).frontX() == 150);
        // The second car, 3 wide, ends at x 160: in a view to 151 with a margin of 8 blocks, not of 4
        assertEquals(List.of(1, 0), List.of(buffer.cars(2_000_000_000L, 0, -10, 151, 10, 1).size(), buffer.cars(2_000_000_000L, 0, -10, 151, 10, 2).size()));
        // Sampled 2.5 s after the last frame, the interval passes 1 s and slow turns true.
        assertTrue(buffer.accept(frame(3, 300), 3_000_000_000L, 0) && buffer.slow());
    }
}
