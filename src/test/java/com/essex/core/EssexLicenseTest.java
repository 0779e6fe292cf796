/*
 * Tests the licence client against a local server process started for each test, with a new
 * settings file each time so that no key carries over between tests. startServer launches the
 * process, reads the port it prints and points the essex.server property at it. The
 * unreachable-server test sets that property itself instead.
 */
package com.essex.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Talks to the vendor server's stand-in in stubs/, started here on a free port of 127.0.0.1. */
public class EssexLicenseTest {

    Process server;
    EssexLicense license = EssexLicense.getInstance();

    @BeforeEach void newSettings() throws Exception {
        // appName is set because every request sends it as a query parameter.
        EssexApp.appName = "Multi PDF Converter";
        EssexApp.settings = new EssexSettings(Files.createTempDirectory("license").resolve("settings.json").toFile());
    }

    @AfterEach void stopServer(){
        if(server != null){
            server.destroy();
        }
    }

    void startServer(String latestVersion) throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Runs the server's source file with the latest version and port 0, so the system picks a
        // free port. Output and errors share one stream.
        server = new ProcessBuilder(java, "stubs/VendorServer.java", latestVersion, "0").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // Takes the digits between "port " and the comma in the first printed line: "VendorServer
        // listening on port 40123, latest version 5.2" gives 40123.
        String port = line.replaceAll(".* port (\\d+),.*", "$1");
        System.setProperty("essex.server", "http://127.0.0.1:" + port);
    }

    @Test void aKeyTheServerRefusesIsNotStoredAndDoesNotActivate() throws Exception {
        startServer("5.2");
        assertFalse(license.doActivation("ABCD-1234-EFGH"));
        assertFalse(license.isActivated());
        // A refused key leaves no stored key behind.
        assertNull(license.getWorkingKey());
    }

    @Test void theUpdateCheckFindsANewerVersion() throws Exception {
        startServer("5.3");
        assertTrue(EssexApp.compareVersions(license.getLatestVersion(), "5.2") > 0);
    }

    @Test void theUpdateCheckFailsWhenTheServerCannotBeReached() {
        System.setProperty("essex.server", "http://127.0.0.1:1");
        assertThrows(IOException.class, () -> license.getLatestVersion());
    }

    @Test void versionsCompareNumberByNumber(){
        // Versions compare part by part as numbers, so 10 beats 9, and a missing part counts as
        // zero.
        assertTrue(EssexApp.compareVersions("5.10", "5.9") > 0);
        assertTrue(EssexApp.compareVersions("5.2", "5.2.1") < 0);
        assertEquals(0, EssexApp.compareVersions("5.2", "5.2.0"));
    }
}
