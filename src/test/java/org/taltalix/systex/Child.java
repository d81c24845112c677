/*
 * Runs a main class in a separate java process built from this JVM's java home and class path,
 * with environment entries set or removed. It waits up to 30 seconds and keeps the combined stdout
 * and stderr as text, along with the exit code.
 */
package org.taltalix.systex;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Runs a main class of the test class path in a JVM of its own, with the given environment changes. */
public class Child {

	public final int exit;
	public final String output;

	public Child(Map<String, String> environment, Class<?> main, String... args) throws Exception {
		String[] command = new String[args.length + 4];
		command[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = main.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		environment.forEach((key, value) -> {
			// A null value removes the variable from the inherited environment, so a caller can
			// run the child with it unset.
			if (value == null) builder.environment().remove(key);
			else builder.environment().put(key, value);
		});
		Process process = builder.start();
		if (!process.waitFor(30, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A child killed after the timeout may not have ended yet; its exit is then reported as
		// -1.
		exit = process.isAlive() ? -1 : process.exitValue();
	}
}
