/*
 * Holds four switches as AtomicBooleans in one INSTANCE, loaded when the class is first used; load
 * parses the file with Gson or, if the file is absent, writes the defaults.
 */
package com.lx862.mtrmap.config;

import com.google.gson.Gson;
import com.lx862.mtrmap.MTRMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

/** Read from config/mtrmap.json in the game folder, which is written with the defaults when missing. */
public final class MTRMapConfig {
    public static final MTRMapConfig INSTANCE = load(Path.of("config", "mtrmap.json"));
    public final AtomicBoolean enabled = new AtomicBoolean(true), trainCarsEnabled = new AtomicBoolean(true), networkSyncEnabled = new AtomicBoolean(true), debugLog = new AtomicBoolean();

    public static MTRMapConfig load(Path file) {
        Gson gson = new Gson(); MTRMapConfig config = new MTRMapConfig();
        try {
            // Gson starts from the no-argument constructor, so a key absent from the file keeps
            // its default, as enabled does in the test's partial file.
            if (Files.exists(file)) return gson.fromJson(Files.readString(file), MTRMapConfig.class);
            Files.createDirectories(file.getParent()); Files.writeString(file, gson.toJson(config));
        } catch (IOException | RuntimeException e) { MTRMap.LOGGER.warn("[MTRMap] Cannot read or write {}; using the defaults", file, e); }
        // This is also the result of any failure, malformed JSON included.
        return config;
    }
}
