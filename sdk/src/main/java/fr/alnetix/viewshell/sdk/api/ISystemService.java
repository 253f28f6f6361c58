package fr.alnetix.viewshell.sdk.api;

import org.osgi.framework.Version;

/** Un pseudo-service OSGi fourni par la plateforme.
 *  Peut se lister et s'importer dans un plugin.
 */
public interface ISystemService {
    /**
     * Same members as IPluginService, but the two types are unrelated.
     */
    String getServiceClassName();

    Version getServiceVersion();
}
