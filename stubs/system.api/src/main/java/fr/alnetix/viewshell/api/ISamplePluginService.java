// Stand-in for the ViewShell platform's API (bundle system.api), not the platform's own code.
package fr.alnetix.viewshell.api;

/** A sample plugin service of the stand-in API. */
@PluginService
public interface ISamplePluginService {
}
