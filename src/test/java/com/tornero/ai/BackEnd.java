package com.tornero.ai;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import stubserver.StubServer;

/**
 * The replacement back end of a job test class (its {@code @ClassRule}): started once before the class's tests with
 * its data in a fresh folder, stopped after them, and the folder then deleted.
 */
public final class BackEnd extends ExternalResource {

    /** The running back end, one at a time: each test class runs in a JVM of its own. */
    public static StubServer server;
    /** The class's temporary folder, which holds the back end's data in {@code data}. */
    public final TemporaryFolder folder = new TemporaryFolder();

    @Override
    public Statement apply(Statement base, Description description) {
        return folder.apply(super.apply(base, description), description);
    }

    @Override
    protected void before() throws Throwable {
        server = StartDriver.startBackEnd(folder.newFolder("data"));
    }

    @Override
    protected void after() {
        server.stop();
    }
}
