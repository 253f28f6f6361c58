package fr.alnetix.viewshell.sdk.api;

import java.util.List;

/**
 * ProjectBundleActivator registers a ProjectService instance under this interface.
 */
public interface IProjectService {
    /** Create a project. */
    IProject createProject();

    /** Open existing project (if possible). */
    IProject openProject(String projectPath);

    /** Get recent Projects open. */
    List<String> getRecentProjectNames();

    // === Plugin ===
    /**
     * Liste nominative des pseudo-services OSGi que l'on peut exporter/importer dans un plugin.
     */
    List<IPluginService> getPluginServices();

    /**
     * Liste nominative des pseudo-services OSGi offerts par la plateforme.
     */
    List<ISystemService> getSystemServices();
}
