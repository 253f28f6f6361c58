// Stand-in for the ViewShell platform's API (bundle system.api), not the platform's own code.
package fr.alnetix.viewshell.api.activation;

import org.osgi.framework.BundleContext;

/** What a plug-in's service activator implements; its generated bundle activator calls it. */
public interface IServiceActivator {

	void start(BundleContext context) throws Exception;

	void stop(BundleContext context) throws Exception;
}
