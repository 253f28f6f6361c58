/*
 * Holds the service interface class and its OSGi version, shared by plugin and system service
 * descriptions; the name comes from the class, and the hash uses only the class, so one interface
 * hashes alike at any version.
 */
package fr.alnetix.viewshell.sdk.project;

import org.osgi.framework.Version;

public abstract class AbstractServiceType {
    protected final Class _serviceClass;
    protected final Version _serviceVersion;

    protected AbstractServiceType(Class serviceClass, Version serviceVersion) {
        assert(null != serviceClass) : "required serviceClass";
        assert(null != serviceVersion) : "required serviceVersion";

        _serviceClass = serviceClass;
        _serviceVersion = serviceVersion;
    }

    @Override
    public int hashCode() {
        return _serviceClass.hashCode();
    }

    public String getServiceClassName() {
        return _serviceClass.getName();
    }

    public Version getServiceVersion() {
        return _serviceVersion;
    }
}
