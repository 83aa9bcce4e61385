package com.cisco.nms.nbi.epnm.restconf.notifications.connection.oriented;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/** Waits of the client tests, for what arrives over a websocket. */
public class Polling {

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Whether the client's log file in the working directory holds the text yet. */
    public static boolean logged(String text) {
        try {
            return Files.readString(Path.of("notifications-client.log")).contains(text);
        } catch (Exception e) {
            return false;
        }
    }
}
