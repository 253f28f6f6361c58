package fr.alnetix.viewshell.sdk.launcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * Starts the ViewShell SDK: boots Felix with the bundles of the folder
 * {@code bundles} beside the launcher, then runs the workbench's display task
 * on the main thread until its window is closed.
 */
public final class Launcher
{
	/** The SWT packages that the class path hands on to the bundles. */
	static final String SWT_PACKAGES = "org.eclipse.swt,org.eclipse.swt.graphics,org.eclipse.swt.widgets";

	/** The display task that the workbench registers. */
	static final String DISPLAY_TASK_FILTER = "(sdktask=display)";

	private Launcher() {
	}

	public static void main(final String[] args) throws Exception
	{
		final Framework framework = start(new File(System.getProperty("user.home"), ".viewshell-sdk"), SWT_PACKAGES);
		try {
			final Runnable displayTask = waitForService(framework.getBundleContext(), Runnable.class, DISPLAY_TASK_FILTER, 10000L);
			if(displayTask == null) {
				throw new IllegalStateException("No display task " + DISPLAY_TASK_FILTER);
			}
			displayTask.run();
		} finally {
			framework.stop();
			framework.waitForStop(0L);
		}
	}

	/**
	 * Starts the framework, its storage in {@code storage}, then installs and
	 * starts the bundles; a bundle whose file is newer than the stored one is
	 * updated.
	 */
	static Framework start(final File storage, final String systemPackagesExtra) throws Exception
	{
		final Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, storage.getAbsolutePath());
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, systemPackagesExtra);
		final Framework framework = new Felix(config);
		framework.start();
		final BundleContext context = framework.getBundleContext();
		final List<Bundle> bundles = new ArrayList<>();
		for(final File file : bundleFiles()) {
			final Bundle bundle = context.installBundle(file.toURI().toString());
			if(bundle.getLastModified() < file.lastModified()) {
				bundle.update();
			}
			bundles.add(bundle);
		}
		for(final Bundle bundle : bundles) {
			if(bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				bundle.start();
			}
		}
		return framework;
	}

	/** @return the bundle files, by name. */
	private static Collection<File> bundleFiles() throws Exception
	{
		final File launcher = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		final File[] files = new File(launcher.getParentFile(), "bundles").listFiles((dir, name) -> name.endsWith(".jar"));
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	/** @return the service of {@code type} that matches {@code filter}, or null when none comes in time. */
	static <S> S waitForService(final BundleContext context, final Class<S> type, final String filter, final long timeoutMillis)
			throws Exception
	{
		final long timeoutAfter = System.currentTimeMillis() + timeoutMillis;
		do {
			final Collection<ServiceReference<S>> refs = context.getServiceReferences(type, filter);
			if(!refs.isEmpty()) {
				return context.getService(refs.iterator().next());
			}
			Thread.sleep(20L);
		} while(timeoutAfter > System.currentTimeMillis());
		return null;
	}
}
