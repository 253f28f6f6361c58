package fr.alnetix.viewshell.sdk.api;

/** À propos de thème: package contenant des fragments de thème. */
public interface IProjectTheme {
    void delete();

    /**
     * The package that holds this pack's theme fragments.
     */
    String getPackageName();

    void setPackageName(String packageName);
}
