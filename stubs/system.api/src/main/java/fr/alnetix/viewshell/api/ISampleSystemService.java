// Stand-in for the ViewShell platform's API (bundle system.api), not the platform's own code.
package fr.alnetix.viewshell.api;

/** A sample system service of the stand-in API. */
@SystemService
public interface ISampleSystemService {
}
