package fr.alnetix.viewshell.sdk.api;

import org.osgi.framework.Version;

/** À propos de plugin: export de package. */
public interface IExport {
    /**
     * Returns an OSGi Version, which orders numerically, so 1.10.0 sorts after 1.2.0.
     */
    void delete();

    String getPackageName();

    void setPackageName(String packageName);

    Version getPackageVersion();

    void setPackageVersion(Version packageVersion);
}
