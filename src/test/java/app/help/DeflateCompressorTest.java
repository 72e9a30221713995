/*
 * Checks DeflateCompressor.compress by inflating its output with a raw Inflater (nowrap true), so
 * no zlib header or checksum is expected. text builds word-based input from a seeded Random over
 * ten words, and random fills bytes from seed 7, so every run sees the same data. inflate also
 * asserts that no bytes follow the final block. firstBlockType reads the block type from the first
 * header byte. The tests cover round trips over five inputs at four levels, size gains on repeated
 * text, and the choice of stored, fixed or dynamic blocks.
 */
package app.help;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.zip.Inflater;

import org.junit.Test;

public class DeflateCompressorTest {
	private static final String[] WORDS = { "the ", "phone ", "file ", "copy ", "help ", "midlet ", "and ", "a ", "of ", "memory\n" };

	/**
	 * Cut to exactly n bytes; all the words are ASCII, so getBytes gives n bytes.
	 */
	private static byte[] text(int n, long seed) {
		Random r = new Random(seed);
		StringBuilder sb = new StringBuilder();
		while (sb.length() < n) {
			sb.append(WORDS[r.nextInt(WORDS.length)]);
		}
		return sb.substring(0, n).getBytes();
	}

	private static byte[] random(int n) {
		byte[] b = new byte[n];
		new Random(7).nextBytes(b);
		return b;
	}

	private static byte[] inflate(byte[] packed) throws Exception {
		// true selects raw deflate, matching a compressor that writes no wrapper.
		Inflater inf = new Inflater(true);
		inf.setInput(packed);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!inf.finished()) {
			int n = inf.inflate(buf);
			// Fails if inflate returns nothing while still wanting input, which means the packed
			// data stopped before its final block.
			assertTrue("stream ended early", n > 0 || inf.finished() || !inf.needsInput());
			out.write(buf, 0, n);
		}
		assertEquals("bytes after the final block", 0, inf.getRemaining());
		return out.toByteArray();
	}

	private static int firstBlockType(byte[] packed) {
		// In a deflate header bit 0 is BFINAL and bits 1–2 are BTYPE: 0 stored, 1 fixed Huffman, 2
		// dynamic Huffman.
		return (packed[0] >> 1) & 3;
	}

	@Test
	public void inflatesBackAtEveryKindOfLevel() throws Exception {
		// text, random (over 16384 literals), empty, long text and zeros (over 16384 symbols,
		// 258-byte matches, blocks cut by size)
		byte[][] inputs = { text(5000, 1), random(50000), new byte[0], text(300000, 2), new byte[100000] };
		int[] levels = { 0, 1, 5, 9 };
		for (byte[] in : inputs) {
			for (int level : levels) {
				// pack from an offset inside a larger array
				byte[] padded = new byte[in.length + 5];
				// Three bytes of padding before the input and two after, so compress must honor
				// off and len rather than reading from 0.
				System.arraycopy(in, 0, padded, 3, in.length);
				byte[] packed = DeflateCompressor.compress(padded, 3, in.length, level);
				assertArrayEquals("length " + in.length + " level " + level, in, inflate(packed));
			}
		}
	}

	@Test
	public void repeatingTextPacksSmaller() {
		byte[] in = text(20000, 3);
		for (int level = 1; level <= 9; level++) {
			int size = DeflateCompressor.compress(in, 0, in.length, level).length;
			// Every level from 1 to 9 must pack the repeated text below a third of its 20000
			// bytes.
			assertTrue("level " + level + ": " + size, size < in.length / 3);
		}
		assertTrue(DeflateCompressor.compress(in, 0, in.length, 9).length
				<= DeflateCompressor.compress(in, 0, in.length, 1).length);
	}

	@Test
	public void producesEachBlockKind() {
		byte[] hello = "hello, hello, hello world".getBytes();
		assertEquals(0, firstBlockType(DeflateCompressor.compress(hello, 0, hello.length, 0)));
		assertEquals(0, firstBlockType(DeflateCompressor.compress(random(1000), 0, 1000, 9)));
		assertEquals(1, firstBlockType(DeflateCompressor.compress(hello, 0, hello.length, 5)));
		assertEquals(2, firstBlockType(DeflateCompressor.compress(text(20000, 4), 0, 20000, 5)));
		// a single block is final
		assertEquals(1, DeflateCompressor.compress(hello, 0, hello.length, 5)[0] & 1);
	}
}
