package fr.alnetix.viewshell.sdk.api;

/** Un service système consommé par le plugin (Activator). */
public interface IRequiredSystemService extends ISystemService {
    /**
     * Extends ISystemService, not IPluginService, so it is listed apart from plugin services.
     */
    void delete();

    boolean isOptional();

    void setOptional(boolean optional);
}
