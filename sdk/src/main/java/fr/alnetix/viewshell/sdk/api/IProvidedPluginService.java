package fr.alnetix.viewshell.sdk.api;

/** Un service de plugin implémenté par le plugin (classe Activator). */
public interface IProvidedPluginService extends IPluginService {
    void delete();

    /**
     * Simple class name without its package, for example MyService, not a.b.MyService.
     */
    String getImplementationClassUnqualifiedName();

    void setImplementationClassUnqualifiedName(
            String implementationClassUnqualifiedName);

    int getServiceRanking();

    void setServiceRanking(int serviceRanking);
}
