/*
 * Tests the annotation processor end to end through javac. compile writes a small plugin package
 * plus a package-info carrying the activation annotation with the given attributes. It then
 * compiles them with the test class path as processor path and returns where the generated
 * activator would be. The success test loads that class in a child loader and checks that start
 * and stop reach the plugin's Activator, which records into CALLS. The other tests check that no
 * class file appears and that a diagnostic of the expected kind ends with the expected message.
 */
package fr.alnetix.viewshell.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** Runs the processor, as javac finds it on the processor path, on a small plug-in package. */
public class AnnotationProcessorTest {

	/** The calls that reach the plug-in's service activator: each method's name and context. */
	public static final List<Object> CALLS = new ArrayList<>();

	private static final String ANNOTATION = "fr.alnetix.viewshell.api.activation.ActivationServices";
	/**
	 * Leaves the parenthesis open so callers can add attributes or close it; PROVIDE + ")" is a
	 * complete Provide annotation.
	 */
	private static final String PROVIDE = "@" + ANNOTATION + ".Provide(type = plugin.Service.class";

	/**
	 * Each row is a simple class name and its source; compile prefixes the package declaration.
	 * Activator adds the method name and the context to CALLS, so each call adds two entries.
	 */
	private static final String[][] PLUGIN = {
		{"Activator", "public class Activator implements fr.alnetix.viewshell.api.activation.IServiceActivator {"
				+ " public void start(org.osgi.framework.BundleContext c) { java.util.Collections.addAll(" + AnnotationProcessorTest.class.getName() + ".CALLS, \"start\", c); }"
				+ " public void stop(org.osgi.framework.BundleContext c) { java.util.Collections.addAll(" + AnnotationProcessorTest.class.getName() + ".CALLS, \"stop\", c); } }"},
		{"Service", "public interface Service {}"},
		{"ServiceImpl", "public class ServiceImpl implements Service {}"},
		{"Other", "public class Other {}"},
	};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance per test method, so the collector gathers the diagnostics of
	 * every compile within one test only.
	 */
	private final DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();

	private File compile(String attributes) throws IOException {
		final File src = tmp.newFolder();
		final File out = tmp.newFolder();
		final List<File> files = new ArrayList<>();
		// The plugin folder must exist before write creates files in it.
		new File(src, "plugin").mkdir();
		for (String[] source : PLUGIN) {
			files.add(write(src, source[0], "package plugin; " + source[1]));
		}
		files.add(write(src, "package-info", "@" + ANNOTATION + "(" + attributes + ") package plugin;"));

		final JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		final StandardJavaFileManager fileManager = javac.getStandardFileManager(null, null, null);
		// The compiler finds the processor and its dependencies on the test class path. The call's
		// result is ignored: each test judges by the class file and the diagnostics.
		javac.getTask(null, fileManager, diagnostics,
				Arrays.asList("--release", "8", "-d", out.getPath(), "-processorpath", System.getProperty("java.class.path")),
				null, fileManager.getJavaFileObjectsFromFiles(files)).call();
		// This is only the expected location; the file is absent when compilation or the processor
		// fails.
		return new File(out, "plugin/AnnotationActivator.class");
	}

	private static File write(File src, String name, String text) throws IOException {
		final File file = new File(src, "plugin/" + name + ".java");
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private void assertNoActivator(String attributes, Diagnostic.Kind kind, String message) throws IOException {
		// The attributes serve as the failure message, naming the case that wrongly produced a
		// class.
		assertFalse(attributes, compile(attributes).exists());
		boolean found = false;
		for (Diagnostic<?> d : diagnostics.getDiagnostics()) {
			// getMessage(null) uses the default locale. endsWith allows any prefix the compiler
			// adds, such as a source position.
			found |= kind == d.getKind() && d.getMessage(null).endsWith(message);
		}
		assertTrue(diagnostics.getDiagnostics() + " lacks " + message, found);
	}

	@Test
	public void generatesTheBundleActivator() throws Exception {
		// Gives one require, one provide and a matching implementation, so every check should
		// pass.
		final File activator = compile("serviceActivator = plugin.Activator.class, "
				+ "require = @" + ANNOTATION + ".Require(type = java.lang.Runnable.class), "
				+ "provide = " + PROVIDE + ", implementation = @" + ANNOTATION + ".Implementation(type = plugin.ServiceImpl.class))");
		assertTrue(diagnostics.getDiagnostics().toString(), activator.exists());

		// Two parents up from plugin/AnnotationActivator.class is the output root. The test's own
		// loader is the parent, so BundleActivator and CALLS are the same classes on both sides,
		// and the cast and the recorded calls work.
		try (URLClassLoader loader = new URLClassLoader(
				new URL[] {activator.getParentFile().getParentFile().toURI().toURL()},
				getClass().getClassLoader())) {
			final BundleActivator bundleActivator = (BundleActivator) loader
					.loadClass("plugin.AnnotationActivator").getConstructor().newInstance();
			// A proxy that answers null to every call; only its identity is checked.
			final BundleContext context = (BundleContext) Proxy.newProxyInstance(loader,
					new Class<?>[] {BundleContext.class}, (proxy, method, args) -> null);
			// CALLS is static and shared, so it is emptied before recording.
			CALLS.clear();
			bundleActivator.start(context);
			bundleActivator.stop(context);
			// Expected order: "start", context, "stop", context.
			assertEquals(4, CALLS.size());
			assertEquals("start", CALLS.get(0));
			assertSame(context, CALLS.get(1));
			assertEquals("stop", CALLS.get(2));
			assertSame(context, CALLS.get(3));
		}
	}

	@Test
	public void rejectsWrongServices() throws IOException {
		// Other does not implement Service, so the implementation is rejected.
		assertNoActivator("serviceActivator = plugin.Activator.class, provide = " + PROVIDE
				+ ", implementation = @" + ANNOTATION + ".Implementation(type = plugin.Other.class))",
				Diagnostic.Kind.ERROR, "[provide] expected implementation of Service: plugin.Other");
		// Two identical Provide entries register Service twice.
		assertNoActivator("serviceActivator = plugin.Activator.class, provide = {" + PROVIDE + "), " + PROVIDE + ")}",
				Diagnostic.Kind.ERROR, "[provide] duplicate type registration: plugin.Service");
		// Other does not implement the service activator interface.
		assertNoActivator("serviceActivator = plugin.Other.class", Diagnostic.Kind.ERROR,
				"[serviceActivator] must implement fr.alnetix.viewshell.api.activation.IServiceActivator: plugin.Other");
	}

	@Test
	public void generatesNothingWhenNotEnabled() throws IOException {
		// A disabled package yields only a NOTE, not an error, and no class file.
		assertNoActivator("serviceActivator = plugin.Activator.class, bundleActivatorGenerated = false",
				Diagnostic.Kind.NOTE, "is not enabled for this package.");
	}
}
