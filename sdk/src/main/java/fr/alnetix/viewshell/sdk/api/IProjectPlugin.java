/*
 * Declares the editable description of one plugin inside a project: its symbolic name, activator
 * class and package name, whether it is flagged as project API, the packages it exports, and the
 * plugin services it defines, provides or requires, along with the system services it requires.
 * Each add method takes a name or a service description and returns the matching entry type, whose
 * delete method belongs to that entry.
 */
package fr.alnetix.viewshell.sdk.api;

import java.util.List;

public interface IProjectPlugin {
    void delete();

    IProject getProject();

    boolean isProjectAPI();

    void setProjectAPI(boolean projectAPI);

    // === Exports de package ===
    IExport addExport(String packageName);

    List<IExport> getExports();

    // === Projet de plugin ===
    String getSymbolicName();

    void setSymbolicName(String symbolicName);

    String getActivatorClassName();

    void setActivatorClassName(String activatorClassName);

    String getPackageName();

    void setPackageName(String packageName);

    // === Définition d'un service de plugin ===
    IPluginService definePluginService(String serviceClassName);

    // === Implémenter un service de plugin ===
    IProvidedPluginService addProvidedPluginService(IPluginService pluginService);

    List<IProvidedPluginService> getProvidedPluginServices();

    // === Consommer service de plugin ===
    IRequiredPluginService addRequiredPluginService(IPluginService pluginService);

    List<IRequiredPluginService> getRequiredPluginServices();

    // === Consommer service système ===
    IRequiredSystemService addRequiredSystemService(ISystemService systemService);

    List<IRequiredSystemService> getRequiredSystemServices();
}
