/*
 * A project theme, known only by its package name, that removes itself from the list it was
 * created with when it is deleted.
 */
package fr.alnetix.viewshell.sdk.project;

import fr.alnetix.viewshell.sdk.api.IProjectTheme;

import java.util.List;

public final class ProjectTheme implements IProjectTheme {
    private final List<IProjectTheme> _list;
    private String _packageName;

    ProjectTheme(List<IProjectTheme> list, String packageName) {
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
}
