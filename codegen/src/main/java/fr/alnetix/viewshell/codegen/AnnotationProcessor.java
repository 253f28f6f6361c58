/*
 * Checks package-level annotations and, when their values pass, generates one activator class per
 * package. Each annotation mirror on an annotated package is read attribute by attribute. The
 * `serviceActivator` class must inherit the activator interface. Each nested `require` and
 * `provide` entry names a `type`, and a `provide` entry may list implementations that must inherit
 * that type. Referenced type names and an error count build up per mirror. With an activator set,
 * generation enabled and no errors, the names go to `AnnotationActivator.define`, and the bytecode
 * it returns is written as a `.class` resource under the package. Inheritance checks rely on
 * `inherited`, which gathers all supertypes recursively.
 */
package fr.alnetix.viewshell.codegen;

import static java.util.Objects.requireNonNull;
import static javax.lang.model.element.ElementKind.METHOD;
import static javax.tools.Diagnostic.Kind.ERROR;
import static javax.tools.Diagnostic.Kind.NOTE;
import static javax.tools.Diagnostic.Kind.WARNING;
import static javax.tools.StandardLocation.CLASS_OUTPUT;

import fr.alnetix.viewshell.codegen.asm.AnnotationActivator;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Name;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeMirror;
import javax.tools.FileObject;

/**
 * Only this annotation type is offered to `process`, and a non-empty round is claimed by returning
 * true.
 */
@SupportedAnnotationTypes("fr.alnetix.viewshell.api.activation.ActivationServices")
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public final class AnnotationProcessor extends AbstractProcessor {

	/**
	 * Matched as text against each collected supertype's element `toString()`, not by element
	 * identity.
	 */
	public static final String QNAME_SERVICE_ACTIVATOR_INTERFACE
			= "fr.alnetix.viewshell.api.activation.IServiceActivator";

	/**
	 * Compared with the simple names of annotation member methods; `ATTR_TYPE` is the member read
	 * from each nested `require`, `provide` and `implementation` annotation.
	 */
	public static final String ATTR_SERVICE_ACTIVATOR = "serviceActivator";
	public static final String ATTR_BUNDLE_ACTIVATOR_GENERATED = "bundleActivatorGenerated";
	public static final String ATTR_REQUIRE = "require";
	public static final String ATTR_PROVIDE = "provide";
	public static final String ATTR_IMPLEMENTATION = "implementation";
	public static final String ATTR_TYPE = "type";

	@Override
	public boolean process(Set<? extends TypeElement> annotations,
			RoundEnvironment roundEnv) {

		// With no annotations to handle in this round, nothing is claimed.
		if (annotations.isEmpty()) {
			return false;
		}

		final Messager messager = this.processingEnv.getMessager();
		final Filer filer = this.processingEnv.getFiler();
		Name annotationName;

		Set<? extends Element> annotatedElements;
		for (TypeElement annotation : annotations) {
			annotationName = annotation.getSimpleName();
			annotatedElements = roundEnv
					.getElementsAnnotatedWith(annotation);
			for (Element annotatedElement : annotatedElements) {
				// Annotated elements that are not packages are skipped without a message.
				if (annotatedElement instanceof PackageElement) {
					final PackageElement packageElement
							= (PackageElement) annotatedElement;
					String packageName = packageElement.getQualifiedName().toString();

					// Every mirror on the package is walked, and attributes whose names match a
					// case are handled whichever annotation they come from.
					for (AnnotationMirror annotationMirror
							: annotatedElement.getAnnotationMirrors()) {

						// `getElementValues` returns only explicitly written values, so an omitted
						// `bundleActivatorGenerated` keeps the default of true here, and an
						// omitted `serviceActivator` leaves null, which stops generation silently.
						TypeElement serviceActivator = null;
						boolean bundleActivatorGenerated = true;
						int errorCount = 0;
						// `ArrayList.add` always returns true and keeps duplicates, so the
						// interface NOTE below is printed for each non-interface entry; sorting
						// and de-duplication happen only just before generation.
						Collection<String> referencedTypeNames = new ArrayList<>(64);

						String attributeName;
						Map<? extends ExecutableElement, ? extends AnnotationValue>
								values = annotationMirror.getElementValues();
						for (ExecutableElement value : values.keySet()) {
							// Element-value keys are the annotation's member methods; other kinds
							// are ignored.
							if (METHOD == value.getKind()) {
								attributeName = value.getSimpleName()
										.toString();
								try {
									switch (attributeName) {
										case ATTR_BUNDLE_ACTIVATOR_GENERATED:
											// A value that is not a `Boolean` throws
											// `ClassCastException`, which the outer catch turns
											// into a WARNING without raising `errorCount`.
											bundleActivatorGenerated
													= (Boolean) values.get(value)
															.getValue();
											break;

										case ATTR_SERVICE_ACTIVATOR:
											// A class-literal value arrives as a `DeclaredType`,
											// and its element is the activator class.
											serviceActivator = (TypeElement)
													((DeclaredType) values.get(value).getValue())
															.asElement();
											if (!inherits(
													QNAME_SERVICE_ACTIVATOR_INTERFACE,
													serviceActivator)) {
												// The activator stays set, so a failed check leads
												// to the "not enabled" NOTE rather than to silent
												// skipping.
												errorCount++;
												messager.printMessage(ERROR, String
														.format("@%s: %s: [%s] must implement %s: %s",
																annotationName,
																packageName,
																attributeName,
																QNAME_SERVICE_ACTIVATOR_INTERFACE,
																serviceActivator));
											}
											break;

										case ATTR_REQUIRE:
											// Each array element is itself an annotation mirror,
											// and `getJavaTypeAttribute` pulls its `type` member.
											for (AnnotationValue require
													: toAttributeValues(value,
															values)) {
												try {
													// A nested annotation without an explicit `type`
													// gives null, and `requireNonNull` turns that into
													// an NPE, caught below as one counted error per
													// entry.
													final TypeElement subscribeType
															= requireNonNull(
																	getJavaTypeAttribute(
																			require),
																	attributeName
																	+ ':'
																	+ ATTR_TYPE);

													String qName = subscribeType.getQualifiedName().toString();
													boolean addedTypeName = referencedTypeNames.add(qName);
													// A non-interface type only earns a NOTE; it does
													// not block generation.
													if (addedTypeName && ElementKind.INTERFACE != subscribeType.getKind()) {
														messager.printMessage(NOTE, String.format(
																"@%s: %s: [%s] interface expected: %s",
																annotationName,
																packageName,
																attributeName,
																subscribeType));
													}

												} catch (RuntimeException e) {
													errorCount++;
													messager.printMessage(ERROR, String
															.format("@%s: %s: [%s] rejected invalid \"%s\" value: %s",
																	annotationName,
																	packageName,
																	attributeName,
																	ATTR_TYPE,
																	Objects.toString(values.get(value))));
												}
											}
											break;

										case ATTR_PROVIDE:
											// Scoped to this one `provide` attribute, so a
											// repeated type is an error there but a type listed in
											// both `require` and `provide` is not.
											Collection<String> registryTypeNames = new HashSet<>();
											for (AnnotationValue provide
													: toAttributeValues(value,
															values)) {
												try {
													final TypeElement publishType
															= requireNonNull(
																	getJavaTypeAttribute(
																			provide),
																	attributeName
																	+ ':'
																	+ ATTR_TYPE);
													String qName = publishType.getQualifiedName().toString();
													boolean addedTypeName = referencedTypeNames.add(qName);
													if (addedTypeName && ElementKind.INTERFACE != publishType.getKind()) {
														messager.printMessage(NOTE, String.format(
																"@%s: %s: [%s] interface expected: %s",
																annotationName,
																packageName,
																attributeName,
																publishType));
													}

													if (registryTypeNames.contains(qName)) {
														errorCount++;
														messager.printMessage(ERROR, String
																.format("@%s: %s: [%s] duplicate type registration: %s",
																		annotationName,
																		packageName,
																		attributeName,
																		publishType));
													} else {
														registryTypeNames.add(qName);
														// Null when `implementation` is not written
														// explicitly, in which case no implementation checks
														// run.
														AnnotationValue implArray = toAttributeValue((AnnotationMirror) provide, ATTR_IMPLEMENTATION);
														if (implArray != null) {
															String implName;
															TypeElement implType;
															// Fresh for each provided type, so the same class
															// may implement two different provided types.
															List<String> implNames = new ArrayList<>();
															for (AnnotationValue impl
																	: toAttributeValues(implArray)) {
																// An NPE here escapes to the catch at the end of
																// this entry, counting one error and skipping that
																// entry's remaining implementations.
																implType = requireNonNull(
																		getJavaTypeAttribute(
																				impl),
																		attributeName
																		+ ':'
																		+ ATTR_TYPE);
																implName = implType.getQualifiedName().toString();
																if (implNames.contains(implName)) {
																	errorCount++;
																	messager.printMessage(ERROR, String
																			.format("@%s: %s: [%s] duplicate implementation of %s: %s",
																					annotationName,
																					packageName,
																					attributeName,
																					publishType.getSimpleName(),
																					implName));
																} else {
																	implNames.add(implName);
																	// For example, with `provide` type `IFoo` and
																	// implementation `Foo implements IBar`, where `IBar
																	// extends IFoo`, `inherited(Foo)` holds `IBar` and
																	// `IFoo`, so the check passes; naming `IFoo` as its
																	// own implementation fails, because a type is not in
																	// its own set.
																	if (!inherits(publishType, implType)) {
																		errorCount++;
																		messager.printMessage(ERROR, String
																				.format("@%s: %s: [%s] expected implementation of %s: %s",
																						annotationName,
																						packageName,
																						attributeName,
																						publishType.getSimpleName(),
																						implName));
																	}
																}
															}
														}
													}
												} catch (RuntimeException e) {
													errorCount++;
													messager.printMessage(ERROR, String
															.format("@%s: %s: [%s] rejected invalid \"%s\" value: %s",
																	annotationName,
																	packageName,
																	attributeName,
																	ATTR_TYPE,
																	Objects.toString(values.get(value))));
												}
											}
											break;
									}

								} catch (RuntimeException e) {
									messager.printMessage(WARNING, String
											.format("@%s: %s: invalid %s: %s",
													annotationName,
													packageName,
													attributeName,
													Objects.toString(values.get(value))));
								}
							}
						}

						if (serviceActivator != null) {
							// Every package gets the same class name from `AnnotationActivator`.
							String className = AnnotationActivator.className();
							if (bundleActivatorGenerated && errorCount == 0) {
								messager.printMessage(NOTE, String.format(
										"@%s: %s: Generating %s for %s...",
										annotationName,
										packageName,
										className,
										serviceActivator));

								// Sorts and removes duplicates so `define` sees a stable order;
								// for example `[b.B, a.A, b.B]` becomes `[a.A, b.B]`. Zero or one
								// name needs neither step.
								if (referencedTypeNames.size() > 1) {
									referencedTypeNames = new TreeSet<>(referencedTypeNames);
								}

								try {
									final byte[] byteCode = AnnotationActivator.define(
											packageName,
											className,
											serviceActivator,
											referencedTypeNames);
									// The bytecode is written as a plain resource in the class
									// output, in the package's directory with `.class` appended,
									// rather than compiled from source.
									final FileObject resource = filer.createResource(
											CLASS_OUTPUT,
											packageName,
											className + ".class");
									try (final OutputStream stream = resource.openOutputStream()) {
										stream.write(byteCode);
									}
								} catch (Exception e) {
									messager.printMessage(ERROR, e.toString());
								}
							} else {
								messager.printMessage(NOTE, String.format(
										"@%s: %s: Generation of %s for %s is not enabled for this package.",
										annotationName,
										packageName,
										className,
										serviceActivator));
							}
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * Compares each collected supertype's element to the given element with `equals`; the
	 * implementation type itself is not in its own set, so it never counts as inheriting itself.
	 */
	private boolean inherits(
			TypeElement superClassOrInterface,
			TypeElement impl) {

		boolean inherits = false;

		final Collection<DeclaredType> inherited = inherited(impl);
		for (DeclaredType dt : inherited) {
			if (superClassOrInterface.equals(dt.asElement())) {
				inherits = true;
				break;
			}
		}

		return inherits;
	}

	private boolean inherits(
			String superClassOrInterfaceQName,
			TypeElement impl) {

		boolean inherits = false;

		final Collection<DeclaredType> inherited = inherited(impl);
		for (DeclaredType dt : inherited) {
			if (superClassOrInterfaceQName.equals(dt.asElement().toString())) {
				inherits = true;
				break;
			}
		}

		return inherits;
	}

	/**
	 * Array-valued attributes report their value as a list of `AnnotationValue`, so the cast is
	 * unchecked.
	 */
	private List<? extends AnnotationValue> toAttributeValues(
			final ExecutableElement key,
			final Map<? extends ExecutableElement, ? extends AnnotationValue> values) {
		return (List<? extends AnnotationValue>) values.get(key).getValue();
	}

	private List<? extends AnnotationValue> toAttributeValues(
			final AnnotationValue value) {
		return (List<? extends AnnotationValue>) value.getValue();
	}

	/**
	 * Returns the first explicitly written value whose member name is `key`, or null if none is
	 * written.
	 */
	private AnnotationValue toAttributeValue(
			final AnnotationMirror mirror,
			final String key) {
		final Map<? extends ExecutableElement, ? extends AnnotationValue> values = mirror.getElementValues();
		for (ExecutableElement value : values.keySet()) {
			if (METHOD == value.getKind()) {
				final String name = value.getSimpleName().toString();
				if (key.equals(name)) {
					return values.get(value);
				}
			}
		}

		return null;
	}

	/**
	 * Casts the value to an annotation mirror, so a non-annotation value throws
	 * `ClassCastException`. Returns the element of its explicit `type` class literal, or null if
	 * none is written.
	 */
	private TypeElement getJavaTypeAttribute(AnnotationValue annotationValue) {
		final AnnotationMirror annotationMirror = (AnnotationMirror) annotationValue;
		final Map<? extends ExecutableElement, ? extends AnnotationValue>
				values = annotationMirror.getElementValues();
		String attributeName;
		for (ExecutableElement value : values.keySet()) {
			if (METHOD == value.getKind()) {
				attributeName = value.getSimpleName().toString();
				if (ATTR_TYPE.equals(attributeName)) {
					final DeclaredType declaredType = (DeclaredType) values.get(value).getValue();
					return (TypeElement) declaredType.asElement();
				}
			}
		}

		return null;
	}

	/**
	 * Collects direct interfaces first, then each class up the superclass chain, into an
	 * insertion-ordered set. The loop stops when `getSuperclass` returns a non-declared type, as
	 * it does past `Object` and for interfaces.
	 */
	private Collection<DeclaredType> inherited(TypeElement element) {
		final Collection<DeclaredType> collector = new LinkedHashSet<>();

		for (TypeMirror mirror : element.getInterfaces()) {
			if (mirror instanceof DeclaredType) {
				collectInherited((DeclaredType) mirror, collector);
			}
		}

		DeclaredType parentType;
		for (TypeMirror parentMirror = element.getSuperclass();
				parentMirror instanceof DeclaredType;
				parentMirror = ((TypeElement) parentType.asElement())
						.getSuperclass()) {
			parentType = (DeclaredType) parentMirror;
			collectInherited(parentType, collector);
		}

		return collector;
	}

	private void collectInherited(
			DeclaredType declaredType,
			Collection<DeclaredType> collector) {

		// A type already in the collector is not walked again, which ends the recursion and avoids
		// re-walking supertypes shared by several branches.
		if (collector.contains(declaredType)) {
			return;
		}

		collector.add(declaredType);
		final TypeElement element = (TypeElement) declaredType.asElement();

		for (TypeMirror mirror : element.getInterfaces()) {
			if (mirror instanceof DeclaredType) {
				collectInherited((DeclaredType) mirror, collector);
			}
		}

		DeclaredType parentType;
		for (TypeMirror parentMirror = element.getSuperclass();
				parentMirror instanceof DeclaredType;
				parentMirror = ((TypeElement) parentType.asElement())
						.getSuperclass()) {
			parentType = (DeclaredType) parentMirror;
			collectInherited(parentType, collector);
		}
	}

}
