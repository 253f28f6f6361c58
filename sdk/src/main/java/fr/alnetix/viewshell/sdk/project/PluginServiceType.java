/*
 * Describes a service interface that plugins may provide or consume, printed as "@PluginService:"
 * plus the class name. Equality compares only the class, in line with the inherited hash, so
 * versions are ignored and a SystemServiceType on the same class is never equal.
 */
package fr.alnetix.viewshell.sdk.project;

import fr.alnetix.viewshell.sdk.api.IPluginService;

import org.osgi.framework.Version;

public final class PluginServiceType extends AbstractServiceType
        implements IPluginService {
    PluginServiceType(Class serviceClass, Version serviceVersion) {
        super(serviceClass, serviceVersion);
    }

    @Override
    public String toString() {
        return "@PluginService:" + getServiceClassName();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof PluginServiceType)) {
            return false;
        }

        PluginServiceType x = (PluginServiceType)obj;
        return _serviceClass.equals(x._serviceClass);
    }
}
