package com.cisco.nms.nbi.epnm.restconf.notifications.connection.oriented;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Waits of the client tests, for what arrives over a websocket. */
public class Polling {
    static final Path LOG_FILE = Path.of("notifications-client.log");

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Whether the client's log file in the working directory holds the text yet. */
    public static boolean logged(String text) {
        try {
            return Files.readString(LOG_FILE).contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    /** The lines of the client's log file that hold the text. */
    public static List<String> linesLogged(String text) {
        try {
            return Files.readAllLines(LOG_FILE).stream().filter(line -> line.contains(text)).collect(Collectors.toList());
        } catch (IOException e) {
            return List.of();
        }
    }
}
