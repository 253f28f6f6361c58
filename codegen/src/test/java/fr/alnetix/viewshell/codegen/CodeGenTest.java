/*
 * Checks CodeGen's name validation and its conversion of dotted names to slash paths. Simple names
 * must not start with a digit or contain dots. Qualified names need at least one dot and no empty
 * or invalid part. toQualifiedPath rejects invalid input with IllegalArgumentException.
 */
package fr.alnetix.viewshell.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CodeGenTest {

	@Test
	public void checksNames() {
		assertTrue(CodeGen.isJavaName("_Service1"));
		assertFalse(CodeGen.isJavaName("1Service"));
		assertFalse(CodeGen.isJavaName("a.b"));
		assertFalse(CodeGen.isJavaName(""));
		assertFalse(CodeGen.isJavaName(null));

		assertTrue(CodeGen.isQualifiedJavaName("fr.alnetix.Plugin"));
		assertFalse(CodeGen.isQualifiedJavaName("Plugin"));
		assertFalse(CodeGen.isQualifiedJavaName("fr..Plugin"));
		assertFalse(CodeGen.isQualifiedJavaName("fr.alnetix."));
		assertFalse(CodeGen.isQualifiedJavaName("fr.1alnetix"));
		assertFalse(CodeGen.isQualifiedJavaName(null));
	}

	@Test
	public void turnsNamesIntoPaths() {
		assertEquals("fr/alnetix/Plugin", CodeGen.toQualifiedPath("fr.alnetix.Plugin"));
		assertEquals("Plugin", CodeGen.toQualifiedPath("Plugin"));
		// Each bad name must throw; fail runs only if no exception is thrown.
		for (String bad : new String[] {"", "fr..Plugin", "fr.", "fr.1a", "a-b"}) {
			try {
				CodeGen.toQualifiedPath(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
