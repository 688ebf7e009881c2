/*
 * A JUnit rule that redirects System.out into an in-memory buffer for one test and restores the
 * original stream afterwards. toString returns everything printed in between.
 */
package ch.torvatix.unityplugin.camera;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.rules.ExternalResource;

/** Collects what the Unity player stand-in prints while a test runs. */
public class UnityMessages extends ExternalResource {
	/**
	 * Captured when the rule is constructed, before before() swaps the stream, so after() can put
	 * it back.
	 */
	private final PrintStream console = System.out;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Override
	protected void before() {
		System.setOut(new PrintStream(printed, true));
	}

	@Override
	protected void after() {
		System.setOut(console);
	}

	@Override
	public String toString() {
		return printed.toString();
	}
}
