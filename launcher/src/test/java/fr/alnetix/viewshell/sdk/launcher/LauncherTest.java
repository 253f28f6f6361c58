/*
 * Integration tests that start the framework through Launcher.start with the built bundles, once
 * for the whole class, and use the SDK through the API types on the test class path. Framework
 * state is shared by all tests: storage and saved projects live in one class-level folder.
 * workbenchTaskOpensTheShellUntilTheBundleStops leaves the workbench bundle stopped, and
 * projectIsSavedAndOpenedAgain restarts the SDK bundle. Each helper call fetches the project
 * service again through waitForService, so a restarted bundle's new service is picked up.
 */
package fr.alnetix.viewshell.sdk.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.alnetix.viewshell.sdk.api.IPluginService;
import fr.alnetix.viewshell.sdk.api.IProject;
import fr.alnetix.viewshell.sdk.api.IProjectPlugin;
import fr.alnetix.viewshell.sdk.api.IProjectService;
import fr.alnetix.viewshell.sdk.api.IProjectTheme;
import fr.alnetix.viewshell.sdk.api.IProvidedPluginService;
import fr.alnetix.viewshell.sdk.api.IRequiredSystemService;
import fr.alnetix.viewshell.sdk.api.ISystemService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.framework.launch.Framework;

/** The program as the launcher starts it, with the built bundles. */
public class LauncherTest
{
	/**
	 * Must be static for ClassRule. The folder lives for the whole class and holds framework
	 * storage and every saved project.
	 */
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static Framework framework;
	private static BundleContext context;

	@BeforeClass
	public static void startFramework() throws Exception
	{
		// the test sees the SDK's API from its class path: the bundles get it from there too
		framework = Launcher.start(tmp.newFolder(), Launcher.SWT_PACKAGES + ",fr.alnetix.viewshell.sdk.api;version=1.0.0");
		context = framework.getBundleContext();
	}

	@AfterClass
	public static void stopFramework() throws Exception
	{
		framework.stop();
		// Waits at most 10 s, unlike the launcher's main, which waits without limit.
		framework.waitForStop(10000L);
	}

	private static IProjectService projectService() throws Exception
	{
		// A null filter matches any IProjectService. The test fails if none appears within 10 s.
		final IProjectService service = Launcher.waitForService(context, IProjectService.class, null, 10000L);
		assertNotNull(service);
		return service;
	}

	private static Bundle bundle(final String symbolicName)
	{
		// get() throws NoSuchElementException when no installed bundle has that symbolic name.
		return Arrays.stream(context.getBundles()).filter(b -> symbolicName.equals(b.getSymbolicName())).findFirst().get();
	}

	private static List<String> names(final List<?> services)
	{
		// An object implementing both interfaces is read as an IPluginService. An object
		// implementing neither throws ClassCastException.
		return services.stream().map(s -> s instanceof IPluginService ? ((IPluginService) s).getServiceClassName()
				: ((ISystemService) s).getServiceClassName()).collect(Collectors.toList());
	}

	/**
	 * Unchecked cast: a wrong S only fails with ClassCastException where the caller uses the
	 * result.
	 */
	private static <S extends ISystemService> S systemService(final String className) throws Exception
	{
		for(final ISystemService s : projectService().getSystemServices()) {
			if(className.equals(s.getServiceClassName())) {
				return (S) s;
			}
		}
		// Reached only when no system service has that class name.
		throw new AssertionError(className);
	}

	// === The platform's services ===

	@Test
	public void sdkListsThePlatformServices() throws Exception
	{
		final IProjectService service = projectService();
		// containsAll, so the platform may list more services than these.
		assertTrue(names(service.getPluginServices()).containsAll(Arrays.asList(
				"org.osgi.service.event.EventHandler", "fr.alnetix.viewshell.api.ISamplePluginService")));
		assertTrue(names(service.getSystemServices()).containsAll(Arrays.asList(
				"org.osgi.service.event.EventAdmin", "org.osgi.service.log.LogReaderService", "org.osgi.service.log.LogService",
				"java.sql.Driver", "javax.sql.DataSource", "fr.alnetix.viewshell.api.ISampleSystemService")));
		// the version of the package as system.api exports it
		assertEquals(new Version(1, 0, 0), systemService("fr.alnetix.viewshell.api.ISampleSystemService").getServiceVersion());
	}

	// === The workbench ===

	@Test
	public void workbenchTaskOpensTheShellUntilTheBundleStops() throws Exception
	{
		// The test runs the display task on its own thread instead of main, so it can poll for the
		// shell.
		final Runnable task = Launcher.waitForService(context, Runnable.class, Launcher.DISPLAY_TASK_FILTER, 10000L);
		assertNotNull(task);
		final Thread thread = new Thread(task);
		thread.start();
		final List<String> titles = new ArrayList<>();
		// Polls every 50 ms, at most 200 times (about 10 s), until the first shell is seen.
		for(int i = 0; i < 200 && titles.isEmpty(); i++) {
			Thread.sleep(50L);
			// findDisplay is null until the thread has made its display. syncExec then throws
			// NullPointerException, which the catch below swallows.
			final Display display = Display.findDisplay(thread);
			try {
				// Shells are read on the display's own thread, as SWT requires. A hidden shell
				// adds null, so it fails the title check.
				display.syncExec(() -> {
					for(final Shell shell : display.getShells()) {
						titles.add(shell.isVisible() ? shell.getText() : null);
					}
				});
			} catch(final RuntimeException notYet) {
				// no display yet, or one still being made
			}
		}
		final Bundle workbench = bundle("fr.alnetix.viewshell.workbench");
		// Exactly one visible shell, titled with the workbench bundle's version.
		assertEquals(Arrays.asList("ViewShell SDK " + workbench.getVersion()), titles);
		// Stopping the workbench bundle must end the display loop, so the thread finishes within
		// the join.
		workbench.stop();
		thread.join(10000L);
		assertFalse(thread.isAlive());
	}

	// === Projects ===

	private static Properties read(final String path) throws IOException
	{
		// Loads a saved project file so two saves can be compared as key and value sets.
		final Properties p = new Properties();
		try(InputStream in = new FileInputStream(path)) {
			p.load(in);
		}
		return p;
	}

	@Test
	public void projectIsSavedAndOpenedAgain() throws Exception
	{
		// A fresh project from the service, not yet saved.
		final IProject project = projectService().createProject();
		project.setProjectName("demo");
		project.setProjectVersion(new Version(1, 2, 3));
		project.addThemePack("demo.theme");
		final IProjectPlugin plugin = project.addPlugin("demo.plugin", "demo.plugin.Activator");
		plugin.addExport("demo.plugin.api").setPackageVersion(new Version(1, 1, 0));
		final IProvidedPluginService provided = plugin.addProvidedPluginService(plugin.definePluginService("demo.plugin.api.IGreeter"));
		provided.setImplementationClassUnqualifiedName("Greeter");
		provided.setServiceRanking(5);
		// Requires whichever plugin service the platform lists first.
		plugin.addRequiredPluginService(projectService().getPluginServices().get(0));
		plugin.addRequiredSystemService(systemService("org.osgi.service.log.LogService")).setOptional(true);
		final String path = new File(tmp.newFolder(), "demo.vsp").getPath();
		// saveProjectAs also records the path in the service's recent list.
		project.saveProjectAs(path);

		final IProject opened = projectService().openProject(path);
		assertEquals("demo", opened.getProjectName());
		assertEquals(new Version(1, 2, 3), opened.getProjectVersion());
		assertEquals("demo.theme", opened.getThemePacks().get(0).getPackageName());
		final IProjectPlugin openedPlugin = opened.getPlugins().get(0);
		assertEquals("demo.plugin", openedPlugin.getPackageName());
		final IProvidedPluginService openedProvided = openedPlugin.getProvidedPluginServices().get(0);
		assertEquals("demo.plugin.api.IGreeter", openedProvided.getServiceClassName());
		assertEquals(new Version(1, 1, 0), openedProvided.getServiceVersion());
		assertEquals("Greeter", openedProvided.getImplementationClassUnqualifiedName());
		assertEquals(5, openedProvided.getServiceRanking());
		assertTrue(openedPlugin.getRequiredSystemServices().get(0).isOptional());
		// the whole content: the opened project saves to the same properties
		final String copy = new File(tmp.newFolder(), "copy.vsp").getPath();
		opened.saveProjectAs(copy);
		// Properties equality ignores order in the file. So load followed by save must keep every
		// key and value.
		assertEquals(read(path), read(copy));

		// most recent first, no repeats, and kept over a restart of the SDK bundle
		opened.saveProjectAs(path);
		final Bundle sdk = bundle("fr.alnetix.viewshell.sdk");
		// Restarting the SDK bundle proves the recent list survives outside the running service.
		// The earlier saves put path ahead of copy.
		sdk.stop();
		sdk.start();
		// Fetched again because the previous service came from the stopped bundle.
		final List<String> recent = projectService().getRecentProjectNames();
		assertEquals(Arrays.asList(path, copy), recent.subList(0, 2));
		// Same first and last index means the path occurs only once.
		assertEquals(recent.indexOf(path), recent.lastIndexOf(path));
	}

	@Test
	public void projectErrors() throws Exception
	{
		// A missing file gives null rather than an exception.
		assertNull(projectService().openProject(new File(tmp.getRoot(), "missing.vsp").getPath()));
		final IProject project = projectService().createProject();
		try {
			// saveProject needs a path from an earlier save or open.
			project.saveProject();
			fail("never saved");
		} catch(final IOException expected) {
		}
		try {
			// Building also needs the project's path, since output goes beside it.
			project.buildProject();
			fail("never saved");
		} catch(final IOException expected) {
		}
		final IProjectTheme first = project.addThemePack("demo.first");
		project.addThemePack("demo.second");
		// delete removes the theme from the project's own list.
		first.delete();
		assertEquals(Arrays.asList("demo.second"), project.getThemePacks().stream().map(IProjectTheme::getPackageName).collect(Collectors.toList()));
		try {
			// getThemePacks is a read-only view, so clear must throw.
			project.getThemePacks().clear();
			fail("changed from outside");
		} catch(final UnsupportedOperationException expected) {
		}
	}

	// === Building a project ===

	@Test
	public void buildWritesWhatThePluginCompilesWith() throws Exception
	{
		final IProject project = projectService().createProject();
		// The project version becomes the manifest's Bundle-Version.
		project.setProjectVersion(new Version(2, 0, 0));
		final IProjectPlugin plugin = project.addPlugin("demo.greeter", "demo.greeter.Activator");
		plugin.addExport("demo.greeter.api").setPackageVersion(new Version(1, 0, 0));
		final IPluginService greeter = plugin.definePluginService("demo.greeter.api.IGreeter");
		// Two providers of the same service, with different implementation classes.
		plugin.addProvidedPluginService(greeter).setImplementationClassUnqualifiedName("Hello");
		plugin.addProvidedPluginService(greeter).setImplementationClassUnqualifiedName("Bonjour");
		final IRequiredSystemService log = plugin.addRequiredSystemService(systemService("org.osgi.service.log.LogService"));
		log.setOptional(true);
		final File folder = tmp.newFolder();
		// The build writes into the project file's folder, here folder/demo.greeter.
		project.saveProjectAs(new File(folder, "demo.vsp").getPath());
		project.buildProject();

		final Attributes manifest;
		try(InputStream in = new FileInputStream(new File(folder, "demo.greeter/META-INF/MANIFEST.MF"))) {
			manifest = new Manifest(in).getMainAttributes();
		}
		// The activator named is the class the processor generates, not the plugin's own
		// Activator.
		assertEquals("demo.greeter", manifest.getValue("Bundle-SymbolicName"));
		assertEquals("2.0.0", manifest.getValue("Bundle-Version"));
		assertEquals("demo.greeter.AnnotationActivator", manifest.getValue("Bundle-Activator"));
		assertEquals("demo.greeter.api;version=\"1.0.0\"", manifest.getValue("Export-Package"));
		// The optional system service becomes an optional import of its package at the service's
		// version.
		assertEquals("org.osgi.service.log;version=\"" + log.getServiceVersion() + "\";resolution:=optional",
				manifest.getValue("Import-Package"));

		// the plug-in's classes beside the package-info: the processor generates the activator
		final File src = new File(folder, "demo.greeter/src");
		// Compiles the package-info written by the build together with hand-written sources, to
		// show that the build's annotation drives the processor.
		final List<String> files = new ArrayList<>();
		files.add(new File(src, "demo/greeter/package-info.java").getPath());
		new File(src, "demo/greeter/api").mkdirs();
		for(final String[] source : new String[][] {
			{"api/IGreeter", "package demo.greeter.api; public interface IGreeter {}"},
			{"Hello", "package demo.greeter; public class Hello implements demo.greeter.api.IGreeter {}"},
			{"Bonjour", "package demo.greeter; public class Bonjour implements demo.greeter.api.IGreeter {}"},
			{"Activator", "package demo.greeter; public class Activator implements fr.alnetix.viewshell.api.activation.IServiceActivator {"
					+ " public void start(org.osgi.framework.BundleContext c) {} public void stop(org.osgi.framework.BundleContext c) {} }"},
		}) {
			final File file = new File(src, "demo/greeter/" + source[0] + ".java");
			Files.write(file.toPath(), source[1].getBytes(StandardCharsets.UTF_8));
			files.add(file.getPath());
		}
		final File out = tmp.newFolder();
		// Options go first so they come before the file names on the command line.
		files.addAll(0, Arrays.asList("--release", "8", "-d", out.getPath(), "-processorpath", System.getProperty("java.class.path")));
		// 0 is the compiler's success exit code.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, files.toArray(new String[0])));
		// The processor produced the activator from the build's package-info alone.
		assertTrue(new File(out, "demo/greeter/AnnotationActivator.class").isFile());
	}
}
