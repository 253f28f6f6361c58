/*
 * Exported package entry of a plugin, holding a package name and a version that starts at the
 * empty version. It removes itself, through delete, from the list it was given.
 */
package fr.alnetix.viewshell.sdk.project;

import fr.alnetix.viewshell.sdk.api.IExport;

import java.util.List;

import org.osgi.framework.Version;

public final class Export implements IExport {
    /**
     * The owner's list itself; delete only works if this is the same list that holds the entry.
     */
    private final List<IExport> _list;
    private String _packageName;
    private Version _packageVersion = Version.emptyVersion;

    /**
     * The constructor does not add the entry; the caller adds it to the list.
     */
    Export(List<IExport> list, String packageName) {
        _list = list;
        _packageName = packageName;
    }

    @Override
    public void delete() {
        _list.remove(this);
    }

    @Override
    public String getPackageName() {
        return _packageName;
    }

    @Override
    public void setPackageName(String packageName) {
        _packageName = packageName;
    }

    @Override
    public Version getPackageVersion() {
        return _packageVersion;
    }

    @Override
    public void setPackageVersion(Version packageVersion) {
        _packageVersion = packageVersion;
    }
}
