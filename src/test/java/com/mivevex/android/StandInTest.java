package com.mivevex.android;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.api.StandInServer;

/** A test class that runs against the stand-in web API: it starts before the class's tests and stops after them. */
public abstract class StandInTest {
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
