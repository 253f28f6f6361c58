// Stand-in for the ViewShell platform's API (bundle system.api), not the platform's own code.
package fr.alnetix.viewshell.api.activation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The services that a plug-in package requires and provides, and its service activator. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.PACKAGE)
public @interface ActivationServices {

	/** The plug-in's {@link IServiceActivator}. */
	Class<?> serviceActivator();

	boolean bundleActivatorGenerated() default true;

	Require[] require() default {};

	Provide[] provide() default {};

	/** A service that the plug-in uses. */
	@Target({})
	@interface Require {
		Class<?> type();

		boolean optional() default false;
	}

	/** A service that the plug-in registers, with its implementations. */
	@Target({})
	@interface Provide {
		Class<?> type();

		Implementation[] implementation() default {};
	}

	/** A class of the plug-in that implements a provided service. */
	@Target({})
	@interface Implementation {
		Class<?> type();

		int ranking() default 0;
	}
}
