/*
 * Starting the bundle launches a daemon thread that polls the OSGi registry for IProjectService
 * for up to about 1.5 seconds, then registers a Runnable service tagged sdktask=display. Whoever
 * runs that Runnable creates the SWT Display and shell and pumps events on its own thread until
 * the shell closes or stop clears _display. Stopping wakes that loop and unregisters the Runnable.
 * _display is written by the display thread and read by stop.
 */
package fr.alnetix.viewshell.sdk.workbench;

import fr.alnetix.viewshell.sdk.api.IProjectService;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WorkbenchBundleActivator implements BundleActivator
{
	private BundleContext _bundleContext;
	private IProjectService _projectService;
	private final Logger _log = LoggerFactory.getLogger("viewshell.sdk.Workbench");
	private Display _display;
	private ServiceRegistration<Runnable> _displayTaskSvcReg;
	
	public WorkbenchBundleActivator() {
		_bundleContext = null;
		_projectService = null;
		_display = null;
		_displayTaskSvcReg = null;
	}
	
	/** {@inheritDoc} */
	@Override
	public void start(final BundleContext context) throws Exception
	{
		_bundleContext = context;
		// start returns at once, so the framework is not blocked while the dependency is awaited.
		final Thread thread = new Thread(this::startDisplayAsync, "SDK:Async:PublishDisplayLoop");
		thread.setDaemon(true);
		thread.start();
	}
	
	private void startDisplayAsync()
	{
		// A local copy is taken because stop sets _bundleContext to null.
		final BundleContext bundleContext = _bundleContext;
		// Wait for the IProjectService service (dependency).
		final long timeoutAfter = System.currentTimeMillis() + 1500L; // timeout:1500ms
		// Retries every 20 ms until the service is found, the thread is interrupted or the 1500 ms
		// deadline passes.
		do {
			final ServiceReference<IProjectService> svcRef = bundleContext.getServiceReference(IProjectService.class);
			if(null != svcRef) {
				_projectService = bundleContext.getService(svcRef);
			}
			if(null == _projectService) {
				try {
					Thread.sleep(20L); // 20ms
				} catch (InterruptedException ignore) {}
			}
		} while (!Thread.interrupted() && timeoutAfter > System.currentTimeMillis() && _projectService == null);
		if(null == _projectService) {
			_log.warn(String.format("Cannot get %s<%s> (giving up).",
					ServiceReference.class.getSimpleName(),
					IProjectService.class.getSimpleName()));
			// No Runnable is registered in this case, so no window can be shown.
			return;
		}
		if(_log.isDebugEnabled()) {
			_log.debug(String.format("Got %s<%s>, creating workbench display loop.",
					ServiceReference.class.getSimpleName(),
					IProjectService.class.getSimpleName()));
		}
		// The Runnable is only built here; it runs on whatever thread later calls run on the
		// registered service.
		final Runnable startOnMainThread = () ->
		{
			// Set context class loader to the bundle's class loader while the display runs.
			final Thread currentThread = Thread.currentThread();
			final ClassLoader initialContextClassLoader = currentThread.getContextClassLoader();
			currentThread.setContextClassLoader(WorkbenchBundleActivator.class.getClassLoader());
			if(!SWT.isLoadable()) {
				_log.warn("Cannot load SWT user interface toolkit.");
				return;
			}
			try {
				final String appName = "ViewShell SDK"; //$NON-NLS-1$
				final Version appVersion = _bundleContext.getBundle().getVersion();
				Display.setAppName(appName);
				Display.setAppVersion(appVersion.toString());
				// start an event loop which displays a shell
				final Display display = new Display();
				_display = display;
				final WorkbenchIcons icons = new WorkbenchIcons();
				final Shell shell = new Shell(display);
				shell.setText("ViewShell SDK " + appVersion); //$NON-NLS-1$
				shell.setSize(640, 480);
				// The minimum size is the initial 640x480, so the window cannot be shrunk below
				// it.
				shell.setMinimumSize(shell.getSize());
				try {
					// Loads icons/16, icons/32 and icons/128 versions of shell.png; if any is
					// missing the exception skips setting all of them.
					shell.setImages(new Image[] {
						icons.getImage(display, "shell.png", /* w/h= */ 16),
						icons.getImage(display, "shell.png", /* w/h= */ 32),
						icons.getImage(display, "shell.png", /* w/h= */  128),
					});
				} catch (final IOException e) {
					e.printStackTrace();
				}
				// Center the window on the primary monitor...
				final Monitor primary = display.getPrimaryMonitor();
				final Rectangle bounds = primary.getBounds();
				final Rectangle rect = shell.getBounds();
				// Example: a 1920-pixel-wide monitor at x=0 and a 640-pixel shell give x = 0 +
				// (1920 - 640) / 2 = 640.
				final int x = bounds.x + (bounds.width - rect.width) / 2;
				final int y = bounds.y + (bounds.height - rect.height) / 2;
				shell.setLocation(x, y);
				// A label to put something on the shell...
				final Label label = new Label(shell, SWT.CENTER);
				label.setText("ViewShell SDK " + appVersion); //$NON-NLS-1$
				label.pack();
				// Open the shell
				shell.open();
				// Checking _display as well lets stop end the loop by clearing it and waking the
				// display.
				while (!shell.isDisposed() && _display != null) {
					if (!display.readAndDispatch())
						display.sleep();
				}
				// Cleared before dispose so stop does not wake a display that is being disposed.
				_display = null;
				display.dispose();
			} finally {
				currentThread.setContextClassLoader(initialContextClassLoader);
			}
		};
		final Dictionary<String, Object> svcProperties = new Hashtable<String, Object>();
		svcProperties.put("sdktask", "display");	
		// The property lets a consumer pick this Runnable out from other registered Runnable
		// services.
		_displayTaskSvcReg = bundleContext.registerService(Runnable.class, startOnMainThread, svcProperties);
	}

	/** {@inheritDoc} */
	@Override
	public void stop(BundleContext context) throws Exception
	{
		final Display display = _display;
		if(display != null) {
			// wake returns the display thread from display.sleep so the loop re-checks its
			// condition and sees _display is null.
			display.wake();
			_display = null;
		}
		if(_displayTaskSvcReg != null) {
			_displayTaskSvcReg.unregister();
			_displayTaskSvcReg = null;
		}
		_bundleContext = null;
	}
}
