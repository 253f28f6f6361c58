package fr.alnetix.viewshell.sdk.project;

import fr.alnetix.viewshell.sdk.api.IPluginService;
import fr.alnetix.viewshell.sdk.api.ISystemService;

import org.osgi.framework.Version;

/** Un service désigné par le nom de sa classe et sa version. */
class NamedService implements IPluginService, ISystemService {
    private final String _serviceClassName;
    private final Version _serviceVersion;

    NamedService(String serviceClassName, Version serviceVersion) {
        _serviceClassName = serviceClassName;
        _serviceVersion = serviceVersion;
    }

    @Override
    public String getServiceClassName() {
        return _serviceClassName;
    }

    @Override
    public Version getServiceVersion() {
        return _serviceVersion;
    }

    /** Le package d'une classe désignée par son nom qualifié. */
    static String packageOf(String className) {
        // For "a.b.C" this gives "a.b". A name without a dot gives the empty string instead of
        // throwing, because lastIndexOf returns -1 and max turns it into 0.
        return className.substring(0, Math.max(0, className.lastIndexOf('.')));
    }
}
