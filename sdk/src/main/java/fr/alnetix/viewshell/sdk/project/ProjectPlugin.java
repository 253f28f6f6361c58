/*
 * Holds one plugin of a project: its bundle identity, its exported packages, and the plugin and
 * system services it provides or requires, each kept in its own list. load and save map this state
 * to flat Properties keys under a prefix the caller gives, and the two use the same key names so
 * the state can round-trip. build turns the same state into an OSGi MANIFEST.MF and a
 * package-info.java whose package annotation lists the required and provided services. Each child
 * entry receives the list that holds it, so its delete can remove it, and the getters hand out
 * read-only views of those lists.
 */
package fr.alnetix.viewshell.sdk.project;

import fr.alnetix.viewshell.codegen.CodeGen;
import fr.alnetix.viewshell.codegen.asm.AnnotationActivator;
import fr.alnetix.viewshell.sdk.api.IExport;
import fr.alnetix.viewshell.sdk.api.IPluginService;
import fr.alnetix.viewshell.sdk.api.IProject;
import fr.alnetix.viewshell.sdk.api.IProjectPlugin;
import fr.alnetix.viewshell.sdk.api.IProvidedPluginService;
import fr.alnetix.viewshell.sdk.api.IRequiredPluginService;
import fr.alnetix.viewshell.sdk.api.IRequiredSystemService;
import fr.alnetix.viewshell.sdk.api.ISystemService;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.osgi.framework.Version;

public final class ProjectPlugin implements IProjectPlugin {
    // annotation lue par le processeur de codegen
    static final String ANNOTATION_ACTIVATION_SERVICES =
            "fr.alnetix.viewshell.api.activation.ActivationServices";

    private final Project _project;
    /**
     * The project's list that holds this plugin; delete takes this object out of it.
     */
    private final List<IProjectPlugin> _list;
    private final List<IExport> _exports = new ArrayList<>();
    private final List<IProvidedPluginService> _providedPluginServices = new ArrayList<>();
    private final List<IRequiredPluginService> _requiredPluginServices = new ArrayList<>();
    private final List<IRequiredSystemService> _requiredSystemServices = new ArrayList<>();
    private boolean _projectAPI = false;
    private String _symbolicName;
    private String _activatorClassName;
    private String _packageName;

    ProjectPlugin(Project project, List<IProjectPlugin> list,
            String symbolicName, String activatorClassName) {
        _project = project;
        _list = list;
        _symbolicName = symbolicName;
        _activatorClassName = activatorClassName;
        // The package defaults to that of the activator class, but load replaces it with the saved
        // value and setPackageName can change it on its own afterwards.
        _packageName = NamedService.packageOf(activatorClassName);
    }

    // === Fichier du projet ===

    static void load(Project project, Properties p, String prefix) {
        // The cast assumes project.addPlugin builds a ProjectPlugin. The next line overrides the
        // package the constructor derived with the stored packageName, so a missing key leaves it
        // null.
        ProjectPlugin plugin = (ProjectPlugin) project.addPlugin(
                p.getProperty(prefix + "symbolicName"),
                p.getProperty(prefix + "activatorClassName"));
        plugin._packageName = p.getProperty(prefix + "packageName");
        // Boolean.parseBoolean gives false for a missing key or for any text other than true in
        // any case, so the flag defaults to off.
        plugin._projectAPI = Boolean.parseBoolean(p.getProperty(prefix + "projectAPI"));
        // Each key k passed to the lambda is the prefix of one entry. A missing packageVersion
        // becomes Version.emptyVersion, because Version.parseVersion accepts null.
        Project.forEach(p, prefix + "export.", k -> plugin.addExport(p.getProperty(k + "packageName"))
                .setPackageVersion(Version.parseVersion(p.getProperty(k + "packageVersion"))));
        Project.forEach(p, prefix + "provided.", k -> {
            IProvidedPluginService s = plugin.addProvidedPluginService(loadService(p, k));
            s.setImplementationClassUnqualifiedName(p.getProperty(k + "implementation"));
            // Unlike the booleans, a missing or non-numeric ranking makes Integer.parseInt throw
            // NumberFormatException, which stops the load.
            s.setServiceRanking(Integer.parseInt(p.getProperty(k + "ranking")));
        });
        Project.forEach(p, prefix + "requiredPlugin.", k -> plugin.addRequiredPluginService(loadService(p, k))
                .setOptional(Boolean.parseBoolean(p.getProperty(k + "optional"))));
        Project.forEach(p, prefix + "requiredSystem.", k -> plugin.addRequiredSystemService(loadService(p, k))
                .setOptional(Boolean.parseBoolean(p.getProperty(k + "optional"))));
    }

    /**
     * Rebuilds the class name and version that saveService wrote under the same prefix.
     */
    private static NamedService loadService(Properties p, String prefix) {
        return new NamedService(p.getProperty(prefix + "serviceClassName"),
                Version.parseVersion(p.getProperty(prefix + "serviceVersion")));
    }

    /**
     * Writes the keys that load reads. Renaming a key here without changing load loses that value
     * on the next load.
     */
    void save(Properties p, String prefix) {
        Project.put(p, prefix + "symbolicName", _symbolicName);
        Project.put(p, prefix + "activatorClassName", _activatorClassName);
        Project.put(p, prefix + "packageName", _packageName);
        Project.put(p, prefix + "projectAPI", _projectAPI);
        Project.putAll(p, prefix + "export.", _exports, (x, k) -> {
            Project.put(p, k + "packageName", x.getPackageName());
            Project.put(p, k + "packageVersion", x.getPackageVersion());
        });
        Project.putAll(p, prefix + "provided.", _providedPluginServices, (x, k) -> {
            saveService(p, k, x.getServiceClassName(), x.getServiceVersion());
            Project.put(p, k + "implementation", x.getImplementationClassUnqualifiedName());
            Project.put(p, k + "ranking", x.getServiceRanking());
        });
        Project.putAll(p, prefix + "requiredPlugin.", _requiredPluginServices, (x, k) -> {
            saveService(p, k, x.getServiceClassName(), x.getServiceVersion());
            Project.put(p, k + "optional", x.isOptional());
        });
        Project.putAll(p, prefix + "requiredSystem.", _requiredSystemServices, (x, k) -> {
            saveService(p, k, x.getServiceClassName(), x.getServiceVersion());
            Project.put(p, k + "optional", x.isOptional());
        });
    }

    private static void saveService(Properties p, String prefix, String className, Version version) {
        Project.put(p, prefix + "serviceClassName", className);
        Project.put(p, prefix + "serviceVersion", version);
    }

    // === Construction ===

    /** Écrit le MANIFEST et le package-info.java du plugin dans {@code folder}. */
    void build(Path folder, Version bundleVersion) throws IOException {
        // Import-Package clauses are keyed by package, so services from one package give one
        // clause. A later service overwrites the earlier clause's version and optional flag but
        // keeps its first position. System services are added after plugin services, so they win
        // when both share a package. For example, an optional plugin service in com.x followed by
        // a non-optional system service in com.x leaves a com.x clause without
        // resolution:=optional.
        Map<String, String> imports = new LinkedHashMap<>();
        // Collects one Require line per service for the generated annotation, with no merging of
        // duplicates.
        StringBuilder require = new StringBuilder();
        for (IRequiredPluginService s : _requiredPluginServices) {
            addRequired(imports, require, s.getServiceClassName(), s.getServiceVersion(), s.isOptional());
        }
        for (IRequiredSystemService s : _requiredSystemServices) {
            addRequired(imports, require, s.getServiceClassName(), s.getServiceVersion(), s.isOptional());
        }
        List<String> exports = new ArrayList<>();
        for (IExport e : _exports) {
            exports.add(String.format("%s;version=\"%s\"", e.getPackageName(), e.getPackageVersion()));
        }

        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        // Bundle-Activator names the class that AnnotationActivator.className() gives, placed in
        // the plugin's package. The activator class name from the project is not used here; it
        // goes into the annotation's serviceActivator instead.
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("Bundle-ManifestVersion", "2");
        attributes.putValue("Bundle-SymbolicName", _symbolicName);
        attributes.putValue("Bundle-Version", bundleVersion.toString());
        attributes.putValue("Bundle-Activator", _packageName + '.' + AnnotationActivator.className());
        // putHeader skips empty lists, so a plugin with no exports or no imports gets no header at
        // all rather than an empty one.
        putHeader(attributes, "Export-Package", exports);
        putHeader(attributes, "Import-Package", imports.values());
        Path manifestFile = folder.resolve("META-INF/MANIFEST.MF");
        Files.createDirectories(manifestFile.getParent());
        // Files.newOutputStream with no options creates the file or truncates an existing
        // manifest.
        try (OutputStream out = Files.newOutputStream(manifestFile)) {
            manifest.write(out);
        }

        // une entrée provide par classe de service, avec ses implémentations
        Map<String, StringBuilder> provide = new LinkedHashMap<>();
        // Groups implementations by service class name in first-seen order. For example,
        // implementations A and B of service S produce one Provide for S that holds two
        // Implementation lines. Each implementation type is the plugin package plus its
        // unqualified name, so the implementation classes must live in that package.
        for (IProvidedPluginService s : _providedPluginServices) {
            provide.computeIfAbsent(s.getServiceClassName(), k -> new StringBuilder())
                    .append(String.format("            @%s.Implementation(type = %s.%s.class, ranking = %d),%n",
                            ANNOTATION_ACTIVATION_SERVICES, _packageName,
                            s.getImplementationClassUnqualifiedName(), s.getServiceRanking()));
        }
        // The require text already has its own indentation and trailing commas, which Java allows
        // in annotation arrays, so it is inserted as it is.
        StringBuilder source = new StringBuilder(String.format(
                "@%s(%n    serviceActivator = %s.class,%n    require = {%n%s    },%n    provide = {%n",
                ANNOTATION_ACTIVATION_SERVICES, _activatorClassName, require));
        for (Map.Entry<String, StringBuilder> e : provide.entrySet()) {
            source.append(String.format("        @%s.Provide(type = %s.class, implementation = {%n%s        }),%n",
                    ANNOTATION_ACTIVATION_SERVICES, e.getKey(), e.getValue()));
        }
        // The annotation ends just before the package declaration, which is how package-info.java
        // attaches it to the package; this matches the annotation's package target.
        source.append(String.format("    })%npackage %s;%n", _packageName));
        // The file goes under src, in the folder path that CodeGen.toQualifiedPath gives for the
        // package, and Files.write replaces any earlier file.
        Path sourceFile = folder.resolve("src").resolve(CodeGen.toQualifiedPath(_packageName))
                .resolve("package-info.java");
        Files.createDirectories(sourceFile.getParent());
        Files.write(sourceFile, source.toString().getBytes(StandardCharsets.UTF_8));
    }

    // les packages java.* ne s'importent jamais en OSGi
    private static void addRequired(Map<String, String> imports, StringBuilder require,
            String className, Version version, boolean optional) {
        String packageName = NamedService.packageOf(className);
        if (!packageName.startsWith("java.")) {
            // An optional service adds resolution:=optional, so the bundle can resolve without
            // that package. The version is written as a single value, which OSGi reads as a lower
            // bound with no upper limit.
            imports.put(packageName, String.format("%s;version=\"%s\"%s",
                    packageName, version, optional ? ";resolution:=optional" : ""));
        }
        // Every service gets a Require line, including java.* ones that were left out of
        // Import-Package.
        require.append(String.format("        @%s.Require(type = %s.class, optional = %b),%n",
                ANNOTATION_ACTIVATION_SERVICES, className, optional));
    }

    private static void putHeader(Attributes attributes, String name, Collection<String> clauses) {
        if (!clauses.isEmpty()) {
            attributes.putValue(name, String.join(",", clauses));
        }
    }

    // === Plugin ===

    @Override
    public void delete() {
        // Only removes this instance from the project's plugin list; the plugin's own lists are
        // kept.
        _list.remove(this);
    }

    @Override
    public IProject getProject() {
        return _project;
    }

    @Override
    public boolean isProjectAPI() {
        return _projectAPI;
    }

    @Override
    public void setProjectAPI(boolean projectAPI) {
        _projectAPI = projectAPI;
    }

    // === Exports de package ===

    @Override
    public IExport addExport(String packageName) {
        // The export receives the same list, so its own delete can remove it.
        Export export = new Export(_exports, packageName);
        _exports.add(export);
        return export;
    }

    @Override
    public List<IExport> getExports() {
        // A read-only view that still shows later additions; entries can be added only through
        // addExport.
        return Collections.unmodifiableList(_exports);
    }

    // === Projet de plugin ===

    @Override
    public String getSymbolicName() {
        return _symbolicName;
    }

    @Override
    public void setSymbolicName(String symbolicName) {
        _symbolicName = symbolicName;
    }

    @Override
    public String getActivatorClassName() {
        return _activatorClassName;
    }

    @Override
    public void setActivatorClassName(String activatorClassName) {
        _activatorClassName = activatorClassName;
    }

    @Override
    public String getPackageName() {
        return _packageName;
    }

    @Override
    public void setPackageName(String packageName) {
        // The next build uses the new package for Bundle-Activator, for the implementation class
        // names and for the package-info path.
        _packageName = packageName;
    }

    // === Définition d'un service de plugin ===

    @Override
    public IPluginService definePluginService(String serviceClassName) {
        // Takes the version of the exported package that holds the service. The loop never stops
        // early, so if a package is exported twice the last export wins, and if it is not exported
        // the version stays Version.emptyVersion.
        String packageName = NamedService.packageOf(serviceClassName);
        Version version = Version.emptyVersion;
        for (IExport export : _exports) {
            if (packageName.equals(export.getPackageName())) {
                version = export.getPackageVersion();
            }
        }
        // The result is not recorded; it must be passed to an add method to become part of the
        // plugin.
        return new NamedService(serviceClassName, version);
    }

    // === Implémenter un service de plugin ===

    @Override
    public IProvidedPluginService addProvidedPluginService(IPluginService pluginService) {
        // The new entry is built from the service's class name and version as they are read at
        // this point, and it receives the list so it can delete itself.
        ProvidedPluginService service = new ProvidedPluginService(_providedPluginServices, pluginService);
        _providedPluginServices.add(service);
        return service;
    }

    @Override
    public List<IProvidedPluginService> getProvidedPluginServices() {
        return Collections.unmodifiableList(_providedPluginServices);
    }

    // === Consommer service de plugin ===

    @Override
    public IRequiredPluginService addRequiredPluginService(IPluginService pluginService) {
        // Same pattern as addProvidedPluginService; the entry starts out not optional.
        RequiredPluginService service = new RequiredPluginService(_requiredPluginServices, pluginService);
        _requiredPluginServices.add(service);
        return service;
    }

    @Override
    public List<IRequiredPluginService> getRequiredPluginServices() {
        return Collections.unmodifiableList(_requiredPluginServices);
    }

    // === Consommer service système ===

    @Override
    public IRequiredSystemService addRequiredSystemService(ISystemService systemService) {
        // Same pattern for system services; the entry starts out not optional.
        RequiredSystemService service = new RequiredSystemService(_requiredSystemServices, systemService);
        _requiredSystemServices.add(service);
        return service;
    }

    @Override
    public List<IRequiredSystemService> getRequiredSystemServices() {
        return Collections.unmodifiableList(_requiredSystemServices);
    }
}
