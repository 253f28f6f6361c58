/*
 * Holds a project in memory (name, version, theme packs and plugins) and reads and writes it as a
 * flat properties file. load and saveProjectAs mirror each other. Name and version are single
 * keys. Each list is written by putAll as prefix + "count" plus entries under prefix + index +
 * ".", and read back by forEach. Saving records the path and reports it to the project service's
 * recent list. saveProject and buildProject go through projectPath, so they need an earlier save
 * or load.
 */
package fr.alnetix.viewshell.sdk.project;

import fr.alnetix.viewshell.codegen.CodeGen;
import fr.alnetix.viewshell.sdk.api.IProject;
import fr.alnetix.viewshell.sdk.api.IProjectPlugin;
import fr.alnetix.viewshell.sdk.api.IProjectTheme;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.osgi.framework.Version;

/** Un projet ViewShell, enregistré dans un fichier de propriétés. */
public final class Project implements IProject {
    /**
     * The service told of each save so its recent list stays current.
     */
    private final ProjectService _projectService;
    /**
     * Themes get this same list so they can delete themselves; getThemePacks hands out only a
     * read-only view.
     */
    private final List<IProjectTheme> _themePacks = new ArrayList<>();
    private final List<IProjectPlugin> _plugins = new ArrayList<>();
    /**
     * Null until the project is saved or loaded.
     */
    private String _projectPath = null;
    private String _projectName = null;
    private Version _projectVersion = Version.emptyVersion;

    Project(ProjectService projectService) {
        _projectService = projectService;
    }

    // === Fichier du projet ===

    static Project load(ProjectService projectService, String projectPath) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(projectPath)) {
            p.load(in);
        }

        Project project = new Project(projectService);
        project._projectPath = projectPath;
        project._projectName = p.getProperty("name");
        // Version.parseVersion gives the empty version for a missing key, so a file without
        // "version" reads as 0.0.0.
        project._projectVersion = Version.parseVersion(p.getProperty("version"));
        // A missing packageName gives a theme with a null name, which put then leaves out on the
        // next save.
        forEach(p, "theme.", k -> project.addThemePack(p.getProperty(k + "packageName")));
        // Each plugin entry is read with its key prefix, for example "plugin.0.".
        forEach(p, "plugin.", k -> ProjectPlugin.load(project, p, k));
        return project;
    }

    @Override
    public void saveProject() throws IOException {
        // Throws IOException when the project was never saved or loaded.
        saveProjectAs(projectPath());
    }

    @Override
    public void saveProjectAs(String projectPath) throws IOException {
        // Built fresh on each save, so entries deleted since the last save disappear from the
        // file.
        Properties p = new Properties();
        put(p, "name", _projectName);
        put(p, "version", _projectVersion);
        // Two themes give theme.count=2, theme.0.packageName and theme.1.packageName.
        putAll(p, "theme.", _themePacks, (x, k) -> put(p, k + "packageName", x.getPackageName()));
        // The cast relies on every plugin being a ProjectPlugin.
        putAll(p, "plugin.", _plugins, (x, k) -> ((ProjectPlugin) x).save(p, k));
        try (OutputStream out = new FileOutputStream(projectPath)) {
            p.store(out, "ViewShell SDK project");
        }
        // The path is recorded only after the file is written, so a failed write keeps the
        // previous path.
        _projectPath = projectPath;
        _projectService.addRecentProjectName(projectPath);
    }

    @Override
    public void buildProject() throws IOException {
        // The folder of the project file: /work/demo.vsp gives /work.
        Path folder = Paths.get(projectPath()).toAbsolutePath().getParent();
        for (IProjectPlugin plugin : _plugins) {
            ((ProjectPlugin) plugin).build(folder.resolve(plugin.getSymbolicName()), _projectVersion);
        }
        for (IProjectTheme theme : _themePacks) {
            // Creates a folder under themes from the package name, so demo.first gives
            // themes/demo/first. An invalid name makes toQualifiedPath throw
            // IllegalArgumentException.
            Files.createDirectories(folder.resolve("themes").resolve(
                    CodeGen.toQualifiedPath(theme.getPackageName())));
        }
    }

    private String projectPath() throws IOException {
        if (null == _projectPath) {
            // The message carries the project name, which may be null.
            throw new IOException("Project never saved: " + _projectName);
        }
        return _projectPath;
    }

    // une valeur nulle n'est pas enregistrée, et se relit nulle
    static void put(Properties p, String key, Object value) {
        if (null != value) {
            p.setProperty(key, value.toString());
        }
    }

    // une liste: prefix + "count", puis les éléments sous prefix + index + "."
    static <T> void putAll(Properties p, String prefix, List<T> items, BiConsumer<T, String> save) {
        // The count is written even for an empty list, so load reads zero entries.
        p.setProperty(prefix + "count", String.valueOf(items.size()));
        for (int i = 0; i < items.size(); i++) {
            save.accept(items.get(i), prefix + i + '.');
        }
    }

    static void forEach(Properties p, String prefix, Consumer<String> load) {
        // A missing count means no entries; a non-numeric one throws NumberFormatException.
        int count = Integer.parseInt(p.getProperty(prefix + "count", "0"));
        for (int i = 0; i < count; i++) {
            // Hands over the entry's key prefix with its trailing dot, for example "plugin.1.".
            load.accept(prefix + i + '.');
        }
    }

    // === Projet ===

    @Override
    public String getProjectName() {
        return _projectName;
    }

    @Override
    public void setProjectName(String projectName) {
        _projectName = projectName;
    }

    @Override
    public Version getProjectVersion() {
        return _projectVersion;
    }

    @Override
    public void setProjectVersion(Version projectVersion) {
        _projectVersion = projectVersion;
    }

    // === Thème ===

    @Override
    public IProjectTheme addThemePack(String packageName) {
        // The theme keeps this list so that deleting it removes it here.
        ProjectTheme theme = new ProjectTheme(_themePacks, packageName);
        _themePacks.add(theme);
        return theme;
    }

    @Override
    public List<IProjectTheme> getThemePacks() {
        // A live view: later additions and deletions show through, but callers cannot change it.
        return Collections.unmodifiableList(_themePacks);
    }

    // === Plugins ===

    @Override
    public IProjectPlugin addPlugin(String symbolicName, String activatorClassName) {
        // The plugin gets the project and the list, so it can reach its project and delete itself.
        ProjectPlugin plugin = new ProjectPlugin(this, _plugins, symbolicName, activatorClassName);
        _plugins.add(plugin);
        return plugin;
    }

    @Override
    public List<IProjectPlugin> getPlugins() {
        return Collections.unmodifiableList(_plugins);
    }
}
