/*
 * Tests the client by running its main class in a child JVM against RMI registries that the test
 * opens itself on ports of PROJECT_IMPORTER_RANGE, each binding one recording Instance under both
 * names. Before each test an empty .cproject is created in a fresh temporary folder. start exports
 * objects and records them so that the @After method unexports them, which frees each port for the
 * next test. run builds the java command, passes env to the child, captures its combined output
 * and checks its exit code. script and lines let a test see the arguments of a program that the
 * client starts.
 */
package com.st.stm32cube.ide.mcu.projectimporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.st.stm32cube.ide.mcu.ide.ui.project.rmi.IMCURmiIntanceDescription;
import com.st.stm32cube.ide.mcu.ide.ui.project.rmi.IMCURmiProjectImporter;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the client's main in a child JVM, as a user runs it, against instances of the test's own.
 */
public class MCUProjectImporterClientTest {

	/**
	 * First and last port of the scanned range; tests bind on RANGE[0] (27150) or RANGE[1]
	 * (27159).
	 */
	private static final int[] RANGE = IMCURmiProjectImporter.PROJECT_IMPORTER_RANGE;

	/**
	 * Empty JVM option list for run.
	 */
	private static final String[] NONE = {};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Objects exported by the test, unexported after each test
	 */
	private final List<Remote> exported = new ArrayList<>();

	/**
	 * Environment variables set for the client
	 */
	private final Map<String, String> env = new HashMap<>();

	/**
	 * Tests pass either this file or its folder, and expect the client to send the absolute path.
	 */
	private File cproject;

	/**
	 * A running instance recording each call that it receives.
	 */
	private static class Instance extends UnicastRemoteObject implements IMCURmiProjectImporter, IMCURmiIntanceDescription {

		private static final long serialVersionUID = 1L;

		/**
		 * Synchronized because RMI delivers calls on its own threads while the test thread reads
		 * the list.
		 */
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

		Instance() throws RemoteException {
		}

		@Override
		public void importProject(String path) {
			calls.add("importProject " + path);
		}

		@Override
		public void report(int severity, String message, Throwable exception) {
			calls.add("report " + severity + " " + message);
		}

		@Override
		public String getWorkspace() {
			return "workspace";
		}
	}

	@Before
	public void createProject() throws Exception {
		cproject = new File(tmp.newFolder("project"), ".cproject");
		assertTrue(cproject.createNewFile());
	}

	@After
	public void unexport() throws Exception {
		for (Remote remote : exported)
		{
			// Forced unexporting also closes the registry, so a later test can create one on the
			// same port.
			UnicastRemoteObject.unexportObject(remote, true);
		}
	}

	private Instance start(int port) throws Exception {
		Instance instance = new Instance();
		exported.add(instance);
		Registry registry = LocateRegistry.createRegistry(port);
		exported.add(registry);
		// The same object answers both names that the client looks up.
		registry.bind("ProjectImporter", instance);
		registry.bind("InstanceDescription", instance);
		return instance;
	}

	/**
	 * Runs the client in a child JVM and checks its exit code.
	 *
	 * @return what it printed
	 */
	private String run(int exitCode, String[] jvmOptions, String... args) throws Exception {
		// Same java binary and class path as the test JVM, so the client class and the RMI
		// interfaces resolve in the child.
		List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(jvmOptions));
		cmd.add(MCUProjectImporterClient.class.getName());
		cmd.addAll(Arrays.asList(args));
		File out = tmp.newFile();
		// stderr is merged so that both streams reach the assertions; writing to a file keeps the
		// child from blocking on a full pipe.
		ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out);
		builder.environment().putAll(env);
		Process process = builder.start();
		// Fails the test if the client has not exited within 60 seconds.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		String output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		// The output is the failure message, showing what the client printed.
		assertEquals(output, exitCode, process.exitValue());
		return output;
	}

	/**
	 * @return an executable script writing its arguments, one a line, to the file out
	 */
	private File script(File file, File out) throws Exception {
		// Writing to a .tmp file, then mv, makes out appear only once complete, so lines never
		// reads a partial file.
		Files.write(file.toPath(), ("#!/bin/sh\nprintf '%s\\n' \"$@\" > '" + out + ".tmp' && mv '" + out + ".tmp' '" + out + "'\n").getBytes(StandardCharsets.UTF_8));
		assertTrue(file.setExecutable(true));
		return file;
	}

	/**
	 * @return the lines of a file that another process writes, once it is there
	 */
	private static List<String> lines(File file) throws Exception {
		// Polls at most 100 times at 100 ms, about 10 seconds; if the file is still missing,
		// readAllLines throws.
		for (int i = 0; i < 100 && !file.exists(); i++)
		{
			Thread.sleep(100);
		}
		return Files.readAllLines(file.toPath());
	}

	@Test
	public void importsAProjectFolderIntoTheRunningInstance() throws Exception {
		Instance instance = start(RANGE[0]);
		String out = run(0, NONE, cproject.getParent());
		assertTrue(out, out.contains("[INFO] Import request sent for " + cproject.getAbsolutePath()));
		assertEquals(Arrays.asList("importProject " + cproject.getAbsolutePath()), instance.calls);
	}

	@Test
	public void importsThroughAFixedPortOnly() throws Exception {
		Instance instance = start(RANGE[1]);
		// Only the first and the last of these three runs reach the instance on RANGE[1], hence
		// the two calls checked below.
		run(0, NONE, "--port", String.valueOf(RANGE[1]), cproject.getPath());
		String out = run(1, NONE, "--port", String.valueOf(RANGE[0]), cproject.getPath());
		assertTrue(out, out.contains("No RMI server listening on defined port (" + RANGE[0] + ")"));
		// A non-numeric port is reported, and the whole range is scanned.
		out = run(0, NONE, "--port", "x", cproject.getPath());
		assertTrue(out, out.contains("NumberFormatException"));
		assertEquals(2, instance.calls.size());
	}

	@Test
	public void startsANewIdeWhenNoneRuns() throws Exception {
		File args = new File(tmp.getRoot(), "args");
		// No instance listens, so the client is expected to start the given script with these
		// arguments.
		run(0, NONE, "--application", script(tmp.newFile("app"), args).getPath(), cproject.getPath());
		assertEquals(Arrays.asList("--launcher.defaultAction", "\"\"", cproject.getAbsolutePath()), lines(args));

		// Without --application and with no instance running, the client must fail with exit code
		// 1.
		String out = run(1, NONE, cproject.getPath());
		assertTrue(out, out.contains("[ERROR] Unable to find any"));
		out = run(1, NONE, "--application", tmp.newFile("not-executable").getPath(), cproject.getPath());
		assertTrue(out, out.contains("[ERROR] Unable to start the IDE"));

		File launcher = new File(tmp.newFolder("ide"), "stm32cubeide");
		assertTrue(launcher.createNewFile());
		File file = new File(tmp.newFolder("ide", "a", "b"), "file");
		assertTrue(file.createNewFile());
		// The file sits in ide/a/b, and the launcher two folders up at ide/stm32cubeide is
		// expected to be found.
		assertEquals(launcher, MCUProjectImporterClient.getSTM32CubeIDELauncher(file));
		assertNull(MCUProjectImporterClient.getSTM32CubeIDELauncher(tmp.newFolder("none")));
		// It exists, and its contents cannot be listed.
		assertNull(MCUProjectImporterClient.getSTM32CubeIDELauncher(new File("/dev/null")));

		File openArgs = new File(tmp.getRoot(), "open-args");
		File bin = tmp.newFolder("bin");
		script(new File(bin, "open"), openArgs);
		// Prepending bin makes the command open resolve to the recording script.
		env.put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
		File app = new File(tmp.getRoot(), "STM32CubeIDE.app");
		// The JDK's own networking and process code still works under this name on Linux.
		run(0, new String[] { "-Dos.name=macOS X" }, "--application", new File(app, "Contents/MacOS/ide").getPath(), cproject.getPath());
		assertEquals(Arrays.asList("-a", app.getAbsolutePath(), "--args", "--launcher.defaultAction", "\"\"", cproject.getAbsolutePath()),
				lines(openArgs));
	}

	@Test
	public void debugLogsToTheTemporaryFolder() throws Exception {
		Instance instance = start(RANGE[0]);
		File log = new File(tmp.getRoot(), "STM32CubeIDE (project importer).log");
		try (RandomAccessFile file = new RandomAccessFile(log, "rw")) {
			// 1025 KiB is 1,049,600 bytes, above 1 MiB (1,048,576); the check below expects the
			// client to leave a shorter log.
			file.setLength(1025 * 1024);
		}
		run(0, new String[] { "-Djava.io.tmpdir=" + tmp.getRoot() }, "--debug", cproject.getPath());
		List<String> lines = Files.readAllLines(log.toPath());
		assertTrue(lines.size() > 3 && log.length() < 1024 * 1024);
		for (String line : lines)
		{
			// Each line must start with a timestamp such as [dd/mm/yyyy hh:mm:ss].
			assertTrue(line, line.matches("\\[\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\\] .+"));
		}
		// The log path reaches the instance as an information report (severity 0) before any other
		// call.
		assertEquals("report 0 ProjectImporter client log file is '" + log.getAbsolutePath() + "'", instance.calls.get(0));
	}

	@Test
	public void reportsUsageAndArgumentErrors() throws Exception {
		// Usage line that both --help and an unknown option must print.
		String usage = "  --help\t: Print this help";
		assertTrue(run(1, NONE, "--help").contains(usage));
		String out = run(1, NONE, "--bogus", cproject.getPath());
		assertTrue(out, out.contains("[ERROR] --bogus is not a valid option") && out.contains(usage));
		out = run(1, NONE, tmp.newFolder("empty").getPath());
		assertTrue(out, out.contains("does not refert to a valid .cproject file"));
		out = run(1, NONE, "--application", new File(tmp.getRoot(), "missing").getPath(), cproject.getPath());
		assertTrue(out, out.contains("does not refert to a valid application"));
		// An unsupported os.name makes the client refuse to run.
		out = run(1, new String[] { "-Dos.name=Plan 9" }, cproject.getPath());
		assertTrue(out, out.contains("only compliant with Windows, Linux and Mac"));
	}
}
