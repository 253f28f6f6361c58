/*
 * Generates with ASM the class file of a bundle activator that holds one service activator
 * instance and forwards the framework's start and stop calls to it. define builds the class in one
 * pass, and the order matters. It writes the header with the BundleActivator interface, then
 * constant pool entries for the referenced types, then the private final field. Next come a
 * constructor that creates and stores the service activator, and finally the two forwarding
 * methods.
 */
package fr.alnetix.viewshell.codegen.asm;

import static org.objectweb.asm.Opcodes.ACC_FINAL;
import static org.objectweb.asm.Opcodes.ACC_PRIVATE;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACC_SUPER;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.DUP;
import static org.objectweb.asm.Opcodes.GETFIELD;
import static org.objectweb.asm.Opcodes.INVOKEINTERFACE;
import static org.objectweb.asm.Opcodes.INVOKESPECIAL;
import static org.objectweb.asm.Opcodes.NEW;
import static org.objectweb.asm.Opcodes.PUTFIELD;
import static org.objectweb.asm.Opcodes.RETURN;
import static org.objectweb.asm.Opcodes.V1_8;

import fr.alnetix.viewshell.codegen.AnnotationProcessor;
import fr.alnetix.viewshell.codegen.CodeGen;

import java.util.Collection;

import javax.lang.model.element.TypeElement;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;

/**
 * Writes a plug-in's bundle activator: a class that creates the plug-in's
 * service activator and hands it the bundle's start and stop.
 */
public final class AnnotationActivator {

	private static final String OBJECT = "java/lang/Object";
	/**
	 * Internal slash form of the service activator interface name. It serves as the field's type
	 * and as the owner of the interface calls.
	 */
	private static final String SERVICE_ACTIVATOR
			= CodeGen.toQualifiedPath(AnnotationProcessor.QNAME_SERVICE_ACTIVATOR_INTERFACE);
	private static final String FIELD = "serviceActivator";
	/**
	 * Turns the internal name into a field descriptor, so an internal name a/b/I becomes La/b/I;.
	 */
	private static final String FIELD_DESC = 'L' + SERVICE_ACTIVATOR + ';';
	/**
	 * Descriptor of a void method taking one BundleContext. start and stop share it on both the
	 * generated class and the interface.
	 */
	private static final String CONTEXT_DESC = "(Lorg/osgi/framework/BundleContext;)V";

	private AnnotationActivator() {
	}

	/** @return the simple name of the generated activator class. */
	public static String className() {
		// Gives "AnnotationActivator", so the generated class takes this class's own simple name;
		// the tests look for plugin/AnnotationActivator.class.
		return AnnotationActivator.class.getSimpleName();
	}

	/**
	 * @return the class file of {@code packageName.className}, which implements
	 *         {@code org.osgi.framework.BundleActivator} through
	 *         {@code serviceActivator} and refers to each of
	 *         {@code referencedTypeNames}.
	 */
	public static byte[] define(String packageName, String className,
			TypeElement serviceActivator, Collection<String> referencedTypeNames) {
		// For package "plugin" and class "AnnotationActivator", this gives
		// plugin/AnnotationActivator.
		final String internalName = CodeGen.toQualifiedPath(packageName + '.' + className);
		final String serviceActivatorName = CodeGen.toQualifiedPath(serviceActivator.getQualifiedName());

		// COMPUTE_MAXS makes ASM work out stack and local sizes, so each visitMaxs(0, 0) below is
		// only a placeholder. Frames are not computed, and the generated methods are straight-line
		// code.
		final ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cw.visit(V1_8, ACC_PUBLIC | ACC_FINAL | ACC_SUPER, internalName, null, OBJECT,
				new String[] {"org/osgi/framework/BundleActivator"});
		// Each referenced type gets a class entry in the constant pool, which merges repeated
		// names, although no instruction uses it.
		for (String typeName : referencedTypeNames) {
			cw.newClass(CodeGen.toQualifiedPath(typeName));
		}
		cw.visitField(ACC_PRIVATE | ACC_FINAL, FIELD, FIELD_DESC, null, null).visitEnd();

		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
		mv.visitCode();
		// Stack trace: this, then this, the new instance and its copy. INVOKESPECIAL consumes one
		// copy, and PUTFIELD stores the other into this.
		mv.visitVarInsn(ALOAD, 0);
		mv.visitMethodInsn(INVOKESPECIAL, OBJECT, "<init>", "()V", false);
		mv.visitVarInsn(ALOAD, 0);
		// The service activator class needs an accessible no-argument constructor, or the
		// generated constructor fails when the bundle activator is created.
		mv.visitTypeInsn(NEW, serviceActivatorName);
		mv.visitInsn(DUP);
		mv.visitMethodInsn(INVOKESPECIAL, serviceActivatorName, "<init>", "()V", false);
		mv.visitFieldInsn(PUTFIELD, internalName, FIELD, FIELD_DESC);
		mv.visitInsn(RETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();

		// Both bodies load the field, load the context argument from local 1 and call the
		// same-named interface method. They declare Exception to match BundleActivator.
		for (String methodName : new String[] {"start", "stop"}) {
			mv = cw.visitMethod(ACC_PUBLIC, methodName, CONTEXT_DESC, null,
					new String[] {"java/lang/Exception"});
			mv.visitCode();
			mv.visitVarInsn(ALOAD, 0);
			mv.visitFieldInsn(GETFIELD, internalName, FIELD, FIELD_DESC);
			mv.visitVarInsn(ALOAD, 1);
			// The last argument is true because the owner is an interface.
			mv.visitMethodInsn(INVOKEINTERFACE, SERVICE_ACTIVATOR, methodName, CONTEXT_DESC, true);
			mv.visitInsn(RETURN);
			mv.visitMaxs(0, 0);
			mv.visitEnd();
		}

		cw.visitEnd();
		return cw.toByteArray();
	}
}
