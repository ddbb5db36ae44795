/*
 * Writes one line of a mebibyte and then a short one. The first line should push the log over its
 * limit, so the old content moves to esign-client.log.1. The live file, under a folder named
 * e-imza log, should then hold only the new line.
 */
package tr.com.ixravia.esign_client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class AppLoggerTest {

    @Test
    void logFileRotatesPastOneMegabyte() throws Exception {
        File log = AppLogger.getLogFile();
        assertTrue(log.getPath().contains("e-imza log"), log.getPath());
        File backup = new File(log.getParent(), "esign-client.log.1");

        PrintStream console = System.out;
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        try {
            AppLogger.info("x".repeat(1024 * 1024));
            AppLogger.info("rotasyon sonrası");
        } finally {
            System.setOut(console);
        }

        assertTrue(backup.length() > 1024 * 1024);
        assertTrue(Files.readString(log.toPath()).contains("rotasyon sonrası"));
        assertTrue(log.length() < 1024);
    }
}
