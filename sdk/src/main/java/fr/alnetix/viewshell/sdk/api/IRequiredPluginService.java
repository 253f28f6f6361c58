package fr.alnetix.viewshell.sdk.api;

/** Un service de plugin consommé par le plugin (classe Activator). */
public interface IRequiredPluginService extends IPluginService {
    void delete();

    /**
     * Adds an optional flag to the inherited class name and version.
     */
    boolean isOptional();

    void setOptional(boolean optional);
}
