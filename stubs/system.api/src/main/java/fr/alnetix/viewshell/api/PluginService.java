// Stand-in for the ViewShell platform's API (bundle system.api), not the platform's own code.
package fr.alnetix.viewshell.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an interface of the platform's API as a plugin service. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PluginService {
}
