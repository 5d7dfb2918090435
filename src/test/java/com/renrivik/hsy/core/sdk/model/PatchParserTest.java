/*
 * Tests PatchParser on small patches applied to the source text HELLO WORLD. TestHost.patchEntry
 * builds each entry from a type, a source offset, a length and new bytes. Type 1 copies a source
 * range and type 0 writes its own bytes. Another type, a spoiled signature or a range past the
 * source end makes process return false.
 */
package com.renrivik.hsy.core.sdk.model;

import com.renrivik.TestHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PatchParserTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Applies the patch entries to "HELLO WORLD"; returns the target, or null when the parser fails. */
	private String apply(byte[]... entries) throws Exception {
		File source = folder.newFile();
		Files.write(source.toPath(), "HELLO WORLD".getBytes());
		ByteArrayOutputStream patchBytes = new ByteArrayOutputStream();
		for (byte[] entry : entries) {
			patchBytes.write(entry);
		}
		File patch = folder.newFile();
		Files.write(patch.toPath(), patchBytes.toByteArray());
		File target = folder.newFile();
		try (RandomAccessFile src = new RandomAccessFile(source, "r");
				RandomAccessFile dst = new RandomAccessFile(target, "rw");
				RandomAccessFile in = new RandomAccessFile(patch, "r")) {
			boolean ok = new PatchParser(src, dst).process(in);
			return ok ? new String(Files.readAllBytes(target.toPath())) : null;
		}
	}

	@Test
	public void copiesSourceRangesAndNewBytesInOrder() throws Exception {
		// Source offset 6 for 5 bytes gives WORLD, then the bytes ", " follow, then offset 0 for 5
		// gives HELLO.
		assertEquals("WORLD, HELLO", apply(TestHost.patchEntry(1, 6, 5, new byte[0]),
				TestHost.patchEntry(0, 0, 2, ", ".getBytes()), TestHost.patchEntry(1, 0, 5, new byte[0])));
	}

	@Test
	public void rejectsABadSignatureTypeOrSourceRange() throws Exception {
		byte[] badSignature = TestHost.patchEntry(0, 0, 1, "x".getBytes());
		// Zeroing the first byte spoils the entry's signature.
		badSignature[0] = 0;
		assertEquals(null, apply(badSignature));
		assertEquals(null, apply(TestHost.patchEntry(2, 0, 1, new byte[0])));
		// Offset 8 plus length 5 reaches byte 13, past the 11 bytes of HELLO WORLD.
		assertEquals(null, apply(TestHost.patchEntry(1, 8, 5, new byte[0])));
	}
}
