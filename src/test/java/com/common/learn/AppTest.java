/*
 * Runs the App class in a separate JVM and checks its behaviour through the log files it writes in
 * its working directory. Each test starts the child with the two log names and a third argument,
 * then reads the logs and checks the exit status. One test expects a logged UnsatisfiedLinkError
 * and a shutdown hook on termination. The other expects an abnormal exit.
 */
package com.common.learn;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AppTest {

	/**
	 * Old logs are deleted first so that later reads see only this run's output. The child uses
	 * the test JVM's own java binary.
	 */
	private static Process start(String dir, String crashGap) throws Exception {
		File run = new File("target", dir);
		run.mkdirs();
		new File(run, "out.log").delete();
		new File(run, "err.log").delete();
		String cp = new File("target/classes").getAbsolutePath() + ":" + new File("target/lib").getAbsolutePath() + "/*";
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, "com.common.learn.App",
				"out.log", "err.log", crashGap).directory(run).start();
	}

	/**
	 * Returns an empty string while the log does not exist yet, so polling never throws.
	 */
	private static String read(String dir, String file) throws Exception {
		File f = new File(new File("target", dir), file);
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	@Test
	public void withoutLibraryTheErrorIsLoggedAndTheCountGoesOn() throws Exception {
		Process p = start("nolib/run", "x");
		try {
			String out = "";
			// Polls every 500 ms, at most 60 times (about 30 s), stopping early once "After
			// execution" appears.
			for(int i = 0; i < 60 && !out.contains("After execution"); i++) {
				Thread.sleep(500);
				out = read("nolib/run", "out.log");
			}
			assertTrue(out, out.contains("Counter : 5\n*************** Before execution"));
			assertTrue(out, out.indexOf("After execution") > out.indexOf("Before execution"));
			String err = read("nolib/run", "err.log");
			assertTrue(err, err.contains("java.lang.UnsatisfiedLinkError") && err.contains("at com.common.learn.App.execute"));
			// Plain destroy is used so the child's shutdown hooks can run. The destroyForcibly
			// calls in the finally blocks only make sure no child outlives its test.
			p.destroy();
			assertTrue(p.waitFor(10, TimeUnit.SECONDS));
			assertTrue(read("nolib/run", "out.log").contains("Shutdown Hook called by JVM"));
		} finally {
			p.destroyForcibly();
		}
	}

	@Test
	public void crashLibraryBringsTheProcessDown() throws Exception {
		Process p = start("crash", "1");
		try {
			assertTrue(p.waitFor(20, TimeUnit.SECONDS));
			assertNotEquals(0, p.exitValue());
			String out = read("crash", "out.log");
			assertTrue(out, out.contains("Before execution") && !out.contains("After execution"));
		} finally {
			p.destroyForcibly();
		}
	}
}
