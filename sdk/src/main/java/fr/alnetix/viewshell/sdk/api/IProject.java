/*
 * Declares the operations on a whole project: building it and saving it in place or at a new path,
 * which may throw IOException, reading and setting its name and OSGi version, and adding or
 * listing its theme packs and plugins.
 */
package fr.alnetix.viewshell.sdk.api;

import java.io.IOException;
import java.util.List;

import org.osgi.framework.Version;

/** Un projet ViewShell. */
public interface IProject {
    void buildProject() throws IOException;

    void saveProject() throws IOException;

    void saveProjectAs(String projectPath) throws IOException;

    // === Projet ===
    String getProjectName();

    void setProjectName(String projectName);

    Version getProjectVersion();

    void setProjectVersion(Version projectVersion);

    // === Thème ===
    IProjectTheme addThemePack(String packageName);

    List<IProjectTheme> getThemePacks();

    // === Plugins ===
    IProjectPlugin addPlugin(String symbolicName, String activatorClassName);

    List<IProjectPlugin> getPlugins();
}
