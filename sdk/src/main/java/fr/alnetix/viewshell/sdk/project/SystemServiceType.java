package fr.alnetix.viewshell.sdk.project;

import fr.alnetix.viewshell.sdk.api.ISystemService;

import org.osgi.framework.Version;

public final class SystemServiceType extends AbstractServiceType
        implements ISystemService {
    SystemServiceType(Class serviceClass, Version serviceVersion) {
        super(serviceClass, serviceVersion);
    }

    @Override
    public String toString() {
        return "@SystemService:" + getServiceClassName();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof SystemServiceType)) {
            return false;
        }

        SystemServiceType x = (SystemServiceType)obj;
        // Only the service class decides equality: two instances with the same class but different
        // versions are equal.
        return _serviceClass.equals(x._serviceClass);
    }
}
