/*
 * JUnit rule that starts StationServer on StationServer.PORT before each test and stops it after;
 * tests can reach it through server, for example to stop it early.
 */
package com.mivorio.dev130378.app146358;

import org.junit.rules.ExternalResource;

/** Runs the station server stand-in on its port around each test. */
public class StationServerRule extends ExternalResource
{
    StationServer server;

    @Override
    protected void before() throws Throwable
    {
        server = StationServer.start(StationServer.PORT);
    }

    @Override
    protected void after()
    {
        server.stop();
    }
}
