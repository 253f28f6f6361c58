/*
 * Builds, once at construction, the catalogue of service interfaces that plugins may provide or
 * consume and of platform services they may use, and keeps the recently opened project paths in a
 * bundle data file. The constructor scans the platform API bundle for interfaces carrying either
 * service annotation, then loads fixed names from the OSGi compendium bundle, then adds two JDK
 * database interfaces; each becomes a PluginServiceType or SystemServiceType versioned by
 * getClassVersion. openProject records a path only after the project loads, and the recent list is
 * rewritten to disk on each change.
 */
package fr.alnetix.viewshell.sdk.project;

import fr.alnetix.viewshell.sdk.api.IPluginService;
import fr.alnetix.viewshell.sdk.api.IProject;
import fr.alnetix.viewshell.sdk.api.IProjectService;
import fr.alnetix.viewshell.sdk.api.ISystemService;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.resource.Capability;
import org.slf4j.Logger;

public final class ProjectService
        implements IProjectService {
    // nom symbolique du bundle d'API de la plateforme
    static final String BSN_API = "system.api";

    // nom symbolique du bundle du compendium OSGi
    static final String BSN_COMPENDIUM = "osgi.cmpn";

    // PluginService
    static final String ANNOTATION_PLUGIN_SERVICE =
            "fr.alnetix.viewshell.api.PluginService";

    // SystemService
    static final String ANNOTATION_SYSTEM_SERVICE =
            "fr.alnetix.viewshell.api.SystemService";

    // services de plugin pris dans le compendium OSGi
    static final List<String> OSGI_PLUGIN_SERVICES =
    Collections.unmodifiableList(Arrays.asList(
    "org.osgi.service.event.EventHandler"      /* 1 */
    ));

    // services système pris dans le compendium OSGi
    static final List<String> OSGI_SYSTEM_SERVICES =
    Collections.unmodifiableList(Arrays.asList(
    "org.osgi.service.event.EventAdmin",        /* 1 */
    "org.osgi.service.log.LogReaderService",    /* 2 */
    "org.osgi.service.log.LogService"           /* 3 */
    ));

    // fichier de données du bundle: les projets récents, un chemin par ligne
    static final String RECENT_PROJECTS_FILE = "recent-projects.txt";

    private final Logger _log;

    /**
     * Read-only views handed out by the getters; the constructor fills the ArrayLists behind them.
     */
    private final List<IPluginService> _pluginServices;
    private final List<ISystemService> _systemServices;

    private final File _recentProjectsFile;
    /**
     * Most recent first; starts with the file's lines, or empty when the file is absent or
     * unreadable.
     */
    private final List<String> _recentProjectNames = new ArrayList<>();

    ProjectService(BundleContext bundleContext, Logger log) {
        _log = log;

        _recentProjectsFile = bundleContext.getDataFile(RECENT_PROJECTS_FILE);
        if (_recentProjectsFile.isFile()) {
            try {
                // Each file line becomes one entry in order, so the first line is the most recent
                // path.
                _recentProjectNames.addAll(Files.readAllLines(
                        _recentProjectsFile.toPath(), StandardCharsets.UTF_8));
            }
            catch (IOException e) {
                // A read failure is only logged; the service still starts, and the next
                // addRecentProjectName rewrites the file from memory.
                _log.warn("Cannot read recent projects: " + _recentProjectsFile, e);
            }
        }

        // les listes publiques sont des vues non modifiables des listes remplies ici
        ArrayList<IPluginService> pluginServices = new ArrayList<>();
        // Wrapping before filling works because unmodifiableList is a view, so entries added below
        // show through the fields.
        _pluginServices = Collections.unmodifiableList(pluginServices);
        ArrayList<ISystemService> systemServices = new ArrayList<>();
        _systemServices = Collections.unmodifiableList(systemServices);

        // Only the first BSN_API bundle whose two annotation types load is scanned; the break
        // stops after it, while a bundle whose annotations fail is skipped and the search goes on.
        recherche_api:
        for (Bundle b : bundleContext.getBundles()) {
            if (!BSN_API.equals(b.getSymbolicName())) {
                continue recherche_api;
            }

            // interfaces annotées PluginService
            ArrayList<Class> pluginServiceInterfaces = new ArrayList<>();
            // interfaces annotées SystemService
            ArrayList<Class> systemServiceInterfaces = new ArrayList<>();

            // Both annotation types must load before either scan runs, so one failure skips the
            // bundle for both lists.
            Class<Annotation> pluginAnnotation, systemAnnotation;
            try {
                pluginAnnotation = findAnnotation(b, ANNOTATION_PLUGIN_SERVICE);
                systemAnnotation = findAnnotation(b, ANNOTATION_SYSTEM_SERVICE);
            }
            catch (ClassNotFoundException e) {
                _log.warn("Failed to load annotation type.", e);
                continue recherche_api;
            }

            // init plugin services
            findServiceInterfaces(b,
                    "/fr/alnetix/viewshell/api/",
                    pluginAnnotation, pluginServiceInterfaces);
            // The API bundle is passed so the package's exported version can serve when the
            // manifest gives no specification version.
            for (Class svcIf : pluginServiceInterfaces) {
                pluginServices.add(
                        new PluginServiceType(svcIf, getClassVersion(svcIf, b)));
            }

            // init system services
            findServiceInterfaces(b,
                    "/fr/alnetix/viewshell/api/",
                    systemAnnotation, systemServiceInterfaces);

            for (Class svcIf : systemServiceInterfaces) {
                systemServices.add(
                        new SystemServiceType(svcIf, getClassVersion(svcIf, b)));
            }

            break recherche_api;
        }

        // services du compendium OSGi; les noms trouvés sont retirés des listes
        ArrayList<String> osgiPluginServices = new ArrayList<>(OSGI_PLUGIN_SERVICES);
        // Copies, since names are removed as they load; what remains afterwards is reported as not
        // found.
        ArrayList<String> osgiSystemServices = new ArrayList<>(OSGI_SYSTEM_SERVICES);
        // No break here, so every compendium bundle is tried, but a removed name is not tried
        // again, so each name is added at most once.
        recherche_osgi_api:
        for (Bundle b : bundleContext.getBundles()) {
            if (!BSN_COMPENDIUM.equals(b.getSymbolicName())) {
                continue recherche_osgi_api;
            }

            for (Iterator<String> it = osgiPluginServices.iterator(); it.hasNext(); ) {
                String svcIfName = it.next();
                try {
                    Class svcIf = b.loadClass(svcIfName);
                    pluginServices.add(
                            new PluginServiceType(svcIf, getClassVersion(svcIf, b)));
                    it.remove();
                }
                catch (ClassNotFoundException e) {
                    if (log.isDebugEnabled()) {
                        log.warn("Cannot load service class: " + svcIfName, e);
                    }
                }
            }

            for (Iterator<String> it = osgiSystemServices.iterator(); it.hasNext(); ) {
                String svcIfName = it.next();
                try {
                    Class svcIf = b.loadClass(svcIfName);
                    systemServices.add(
                            new SystemServiceType(svcIf, getClassVersion(svcIf, b)));
                    it.remove();
                }
                catch (ClassNotFoundException e) {
                    if (log.isDebugEnabled()) {
                        log.warn("Cannot load service class: " + svcIfName, e);
                    }
                }
            }
        }

        if (!osgiPluginServices.isEmpty()) {
            log.warn("Cannot find plugin services from OSGi compendium: " + osgiPluginServices);
        }
        if (!osgiSystemServices.isEmpty()) {
            log.warn("Cannot find system services from OSGi compendium: " + osgiSystemServices);
        }

        // These come from the JDK rather than a bundle, so null is passed and only the
        // specification version or the empty version can apply.
        for (Class jdkIf : Arrays.asList(Driver.class, DataSource.class)) {
            systemServices.add(
                    new SystemServiceType(jdkIf, getClassVersion(jdkIf, null)));
        }

        pluginServices.trimToSize();
        systemServices.trimToSize();
    }

    // NB: conversion non vérifiée de Class vers Class<Annotation>

    private Class<Annotation> findAnnotation(
            Bundle apiBundle,
            String annotationTypeName) throws ClassNotFoundException {
        Class annotationClass = apiBundle.loadClass(annotationTypeName);
        // A loaded type that is not an annotation also throws ClassNotFoundException, so the
        // constructor's single catch skips the bundle in both cases.
        if (!annotationClass.isAnnotation()) {
            throw new ClassNotFoundException(String.format(
                    "[%s] Not an annotation: %s -> %s",
                    apiBundle.getSymbolicName(), apiBundle.getLocation(), annotationTypeName));
        }
        return annotationClass;
    }

    /**
     * Walks bundle entries under pathInBundle depth first, recursing into entries ending with '/',
     * and appends every top-level interface bearing the annotation. A path like a/b/Foo.class
     * loses ".class" and has each '/' turned into '.', giving a.b.Foo; names containing '$' are
     * nested classes and are skipped.
     */
    private void findServiceInterfaces(
            Bundle apiBundle,
            String pathInBundle,
            Class<Annotation> annotation,
            List<Class> ifList) {
        final String classFileExtension = ".class";

        Enumeration<String> paths = apiBundle.getEntryPaths(pathInBundle);
        // getEntryPaths renvoie null si le chemin n'a aucune entrée
        if (null == paths) {
            return;
        }
        while (paths.hasMoreElements()) {
            String path = paths.nextElement();
            if ('/' == path.charAt(path.length() - 1)) {
                findServiceInterfaces(apiBundle, path, annotation, ifList);
            }
            else if (path.endsWith(classFileExtension) && -1 == path.indexOf('$')) {
                String className = path
                        .substring(0, path.length() - classFileExtension.length())
                        .replace('/', '.');

                Class<?> apiClass = null;
                try {
                    apiClass = apiBundle.loadClass(className);
                }
                catch (Exception | LinkageError | AssertionError e) {
                    _log.warn(String.format(
                            "Cannot load API class %s due to %s", className, e), e);
                }

                // Annotation types are interfaces too, hence the isAnnotation test.
                if ((null != apiClass)
                        && apiClass.isInterface() && !apiClass.isAnnotation()
                        && apiClass.isAnnotationPresent(annotation)) {
                    ifList.add(apiClass);
                }
            }
        }
    }

    /**
     * Tries the package's specification version, then the version of the bundle's package
     * capability, else the empty version; a specification version of 1.2 yields 1.2.0, and an
     * unparsable one is logged and falls through.
     */
    private Version getClassVersion(Class c, Bundle b) {
        Package p = c.getPackage();
        String pkgName = p.getName();
        String sv = p.getSpecificationVersion();
        // 1er essai, ne marche pas si le package n'est pas versionné dans le manifest
        if (null != sv && !sv.isEmpty()) {
            try {
                return new Version(sv);
            }
            catch (RuntimeException e) {
                _log.warn(String.format(
                        "Cannot parse \"Specification-Version: %s\" " +
                                "as OSGi version for package \"%s\".",
                        sv, pkgName));
            }
        }

        // 2nd essai, chercher dans les capabilities de package
        if (null != b) {
            // The capability attribute named like the namespace holds the package name; the first
            // match carrying a version wins.
            BundleWiring bw = b.adapt(BundleWiring.class);
            List<Capability> capabilities = bw.getResourceCapabilities("osgi.wiring.package");
            for (Capability capability : capabilities) {
                Map<String, Object> attributes = capability.getAttributes();
                String exportPkgName = (String)attributes.get("osgi.wiring.package");
                if (pkgName.equals(exportPkgName)) {
                    Version exportPkgVersion = (Version)attributes.get("version");
                    if (null != exportPkgVersion) {
                        return exportPkgVersion;
                    }
                }
            }
        }

        _log.warn(String.format(
                "Cannot determine OSGi version for package \"%s\", using default.", pkgName));
        // Gives a non-null 0.0.0, as the AbstractServiceType constructor asserts a version.
        return Version.emptyVersion;
    }

    // === Project management ===

    @Override
    public List<String> getRecentProjectNames() {
        // Read-only view of the live list, so later additions show through.
        return Collections.unmodifiableList(_recentProjectNames);
    }

    // le plus récent en tête, sans doublon
    void addRecentProjectName(String projectPath) {
        _recentProjectNames.remove(projectPath);
        _recentProjectNames.add(0, projectPath);
        try {
            Files.write(_recentProjectsFile.toPath(), _recentProjectNames, StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            _log.warn("Cannot write recent projects: " + _recentProjectsFile, e);
        }
    }

    @Override
    public IProject createProject() {
        return new Project(this);
    }

    @Override
    public IProject openProject(String projectPath) {
        try {
            // Any IOException or RuntimeException is logged and null returned, so callers must
            // check for null.
            IProject project = Project.load(this, projectPath);
            addRecentProjectName(projectPath);
            return project;
        }
        catch (IOException | RuntimeException e) {
            _log.warn("Cannot open project: " + projectPath, e);
            return null;
        }
    }

    // === Services ===

    @Override
    public List<IPluginService> getPluginServices() {
       return _pluginServices;
    }

    @Override
    public List<ISystemService> getSystemServices() {
        return _systemServices;
    }
}
