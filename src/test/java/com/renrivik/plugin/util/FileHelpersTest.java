/*
 * Checks that PluginHelper.copyFile creates the missing parent folders a/b and copies the bytes
 * exactly, and that ensureDirectory then replaces the copied file at that same path with a folder.
 */
package com.renrivik.plugin.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

public class FileHelpersTest {
	/**
	 * TemporaryFolder gives each test a fresh root folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void copiesIntoMissingFoldersAndReplacesAFileByAFolder() throws Exception {
		File from = folder.newFile("from");
		Files.write(from.toPath(), "content".getBytes());
		File to = new File(folder.getRoot(), "a/b/to");
		PluginHelper.copyFile(from, to);
		assertArrayEquals("content".getBytes(), Files.readAllBytes(to.toPath()));

		PluginHelper.ensureDirectory(to.getPath());
		assertTrue(to.isDirectory());
	}
}
