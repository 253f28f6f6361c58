package fr.alnetix.viewshell.sdk.api;

import org.osgi.framework.Version;

/** Une interface donnée (API ou OSGi) qu'un plugin peut utiliser/implémenter comme service. */
public interface IPluginService {
    String getServiceClassName();

    /**
     * An OSGi Version; compare with compareTo, not as strings.
     */
    Version getServiceVersion();
}
