/*
 * A system service that the plugin consumes, with a flag marking the dependency as optional. The
 * class name and version are read from the given service at construction, and delete removes the
 * entry from the list it was created with.
 */
package fr.alnetix.viewshell.sdk.project;

import fr.alnetix.viewshell.sdk.api.ISystemService;
import fr.alnetix.viewshell.sdk.api.IRequiredSystemService;

import java.util.List;

public final class RequiredSystemService extends NamedService
        implements IRequiredSystemService {
    private final List<IRequiredSystemService> _list;
    private boolean _optional = false;

    RequiredSystemService(List<IRequiredSystemService> list, ISystemService service) {
        super(service.getServiceClassName(), service.getServiceVersion());
        _list = list;
    }

    @Override
    public void delete() {
        _list.remove(this);
    }

    @Override
    public boolean isOptional() {
        return _optional;
    }

    @Override
    public void setOptional(boolean optional) {
        _optional = optional;
    }
}
