package fr.alnetix.viewshell.codegen;

import static java.lang.Character.isJavaIdentifierPart;
import static java.lang.Character.isJavaIdentifierStart;

public final class CodeGen {

	private CodeGen() {
	}

	/**
	 * Determines whether the argument {@code CharSequence} is a valid Java
	 * identifier.
	 *
	 * @param seq char sequence to test.
	 * @return {@code true/false}
	 */
	public static boolean isJavaName(CharSequence seq) {
		// Only character classes are checked, so keywords such as "class" still pass.
		if (seq == null) {
			return false;
		}

		final int len = seq.length();
		if (len == 0) {
			return false;
		}

		char c;
		for (int i = 0; i < len; i++) {
			c = seq.charAt(i);
			if (i == 0) {
				if (!isJavaIdentifierStart(c)) {
					return false;
				}
			} else if (!isJavaIdentifierPart(c)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Determines whether the argument {@code CharSequence} is a valid Java
	 * qualified name.
	 *
	 * @param seq char sequence to test.
	 * @return {@code true/false}
	 */
	public static boolean isQualifiedJavaName(CharSequence seq) {
		if (seq == null) {
			return false;
		}

		final int len = seq.length();
		if (len == 0) {
			return false;
		}

		char c;
		boolean expectJavaIdStart = true;
		int packageCount = 0;
		for (int i = 0; i < len; i++) {
			c = seq.charAt(i);
			if (expectJavaIdStart) { // java identifier start
				if (!isJavaIdentifierStart(c)) {
					return false;
				}
				expectJavaIdStart = false;
			} else if ('.' == c) {
				++packageCount;
				expectJavaIdStart = true;
			} else if (!isJavaIdentifierPart(c)) {
				return false;
			}
		}

		// A name with no dot is rejected, so "a" is false while "a.b" is true; a trailing dot
		// leaves expectJavaIdStart set and also fails.
		return (packageCount > 0) && (!expectJavaIdStart);
	}

	/**
	 *
	 * Returns the slash-separated path of the qualified name {@code name}.
	 *
	 * @param name Java qualified name to transform into qualified path
	 * @return qualified path
	 */
	public static String toQualifiedPath(CharSequence name) {
		if (name == null) {
			throw new NullPointerException("name");
		}

		final int len = name.length();
		if (len == 0) {
			throw new IllegalArgumentException("name.length: " + len);
		}

		final StringBuilder packagePath = new StringBuilder(len);

		// Unlike isQualifiedJavaName, a name without dots is accepted here, so "Foo" returns "Foo"
		// and "a.b.C" returns "a/b/C".
		boolean expectJavaIdStart = true;
		char c;
		for (int i = 0; i < len; i++) {
			c = name.charAt(i);
			if (expectJavaIdStart) {
				if (isJavaIdentifierStart(c)) {
					expectJavaIdStart = false;
				} else {
					throw new IllegalArgumentException(
							"name: " + name);
				}
			} else {
				if ('.' == c) {
					packagePath.append('/');
					expectJavaIdStart = true;
					// Skips the append below so the slash replaces the dot.
					continue;
				} else if (!isJavaIdentifierPart(c)) {
					throw new IllegalArgumentException(
							"name: " + name);
				}
			}

			packagePath.append(c);
		}

		if (expectJavaIdStart) {
			throw new IllegalArgumentException("name: " + name);
		}

		return packagePath.toString();
	}

}
