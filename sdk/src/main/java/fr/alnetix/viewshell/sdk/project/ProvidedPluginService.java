/*
 * One service a plugin provides: the service class and version read from the given service at
 * construction, plus the unqualified name of the implementing class and its ranking. When the
 * plugin is built, that name is joined with the plugin's package, and entries with the same
 * service class are grouped under one provide entry.
 */
package fr.alnetix.viewshell.sdk.project;

import fr.alnetix.viewshell.sdk.api.IPluginService;
import fr.alnetix.viewshell.sdk.api.IProvidedPluginService;

import java.util.List;

public final class ProvidedPluginService extends NamedService
        implements IProvidedPluginService {
    private final List<IProvidedPluginService> _list;
    private String _implementationClassUnqualifiedName = null;
    /**
     * Zero matches the annotation's default ranking.
     */
    private int _serviceRanking = 0;

    ProvidedPluginService(List<IProvidedPluginService> list, IPluginService pluginService) {
        super(pluginService.getServiceClassName(), pluginService.getServiceVersion());
        _list = list;
    }

    @Override
    public void delete() {
        _list.remove(this);
    }

    @Override
    public String getImplementationClassUnqualifiedName() {
        return _implementationClassUnqualifiedName;
    }

    @Override
    public void setImplementationClassUnqualifiedName(
            String implementationClassUnqualifiedName) {
        _implementationClassUnqualifiedName = implementationClassUnqualifiedName;
    }

    @Override
    public int getServiceRanking() {
        return _serviceRanking;
    }

    @Override
    public void setServiceRanking(int serviceRanking) {
        _serviceRanking = serviceRanking;
    }
}
