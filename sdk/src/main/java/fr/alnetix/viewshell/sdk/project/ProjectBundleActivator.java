/*
 * Makes the project service available through OSGi: start builds a ProjectService from the bundle
 * context and registers it under IProjectService with no properties, and stop unregisters it and
 * drops both references. stop relies on start having run first, since it calls unregister on the
 * stored registration.
 */
package fr.alnetix.viewshell.sdk.project;

import fr.alnetix.viewshell.sdk.api.IProjectService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProjectBundleActivator
        implements BundleActivator {
    private final Logger _log = LoggerFactory.getLogger("viewshell.sdk.Project");

    private ProjectService _prjSvcObj = null;
    private ServiceRegistration<IProjectService> _prjSvcReg = null;

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        // All catalogue scanning happens in the ProjectService constructor, so the service is
        // complete before it is registered.
        _prjSvcObj = new ProjectService(bundleContext, _log);
        _prjSvcReg = bundleContext.registerService(
                IProjectService.class, _prjSvcObj, null);
        if (_log.isDebugEnabled()) {
            _log.debug(String.format("Registered instance of %s.",
                    IProjectService.class.getSimpleName()));
        }
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        _prjSvcReg.unregister();
        _prjSvcReg = null;
        _prjSvcObj = null;
    }
}
