package com.galtanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import harness.Classes;
import harness.Phone;

/** Open a jar, edit its strings, save it packed, close it, a file that is no jar. */
public class ClassTranslatorArchiveTest {
	/** One root folder for both tests: the emulator keeps the first one for the whole JVM. */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String TEXT = "строка один\nline two";
	private final byte[] binary = new byte[3000];

	/** A jar with a deflated class (data descriptor), a stored text and a deflated binary entry. */
	private File makeJar(File dir) throws Exception {
		byte[] cls = Classes.compile("Greeter", "public class Greeter { public static double d() { return 2.5e100; }"
				+ " public static long big() { return 1234567890123L; }"
				+ " public static String hello() { return \"Привет, мир\"; }"
				+ " public static String other() { return \"second\"; } }");
		for (int i = 0; i < binary.length; i++) {
			binary[i] = (byte) (i < 4 ? "\u0089PNG".charAt(i) : i % 7 * 37);
		}
		dir.mkdirs();
		File jar = new File(dir, "app.jar");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
			zip.putNextEntry(new ZipEntry("Greeter.class"));
			zip.write(cls);
			byte[] text = TEXT.getBytes(StandardCharsets.UTF_8);
			ZipEntry stored = new ZipEntry("res/readme.txt");
			stored.setMethod(ZipEntry.STORED);
			stored.setSize(text.length);
			CRC32 crc = new CRC32();
			crc.update(text);
			stored.setCrc(crc.getValue());
			zip.putNextEntry(stored);
			zip.write(text);
			zip.putNextEntry(new ZipEntry("img.bin"));
			zip.write(binary);
		}
		return jar;
	}

	private static Map<String, byte[]> unzip(File jar, int method) throws Exception {
		Map<String, byte[]> m = new HashMap<>();
		try (ZipFile z = new ZipFile(jar)) {
			for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				assertEquals(entry.getName(), method, entry.getMethod());
				m.put(entry.getName(), z.getInputStream(entry).readAllBytes());
			}
		}
		return m;
	}

	private static void edit(Phone phone, List strings, String row, String text, String command) {
		phone.select(strings, row);
		// TextEditor's TranslatorForm, loaded by the MIDlet's class loader: its first item is the field
		Form editor = phone.waitFor(Form.class, f -> f.getTitle().endsWith("Редактор"));
		((TextField) editor.get(0)).setString(text);
		phone.fire(command, editor);
		phone.waitFor(strings);
	}

	@Test
	public void editsStringsAndSavesAtLowestAndHighestLevel() throws Exception {
		File jar = makeJar(new File(tmp.getRoot(), "c"));
		Phone phone = Phone.startJsr75("com.galtanor.ClassTranslator", tmp.getRoot());
		phone.select(phone.waitFor(List.class), "c/");
		List folder = phone.waitFor(List.class, l -> Phone.rows(l).equals(Arrays.asList("app.jar")));
		phone.select(folder, "app.jar");
		List strings = phone.waitFor(List.class, l -> l != folder);
		assertEquals(Arrays.asList("Привет, мир", "second", TEXT), Phone.rows(strings));
		strings.setSelectedIndex(2, true);
		phone.waitFor(List.class, l -> TEXT.equals(l.getTitle()));

		edit(phone, strings, "Привет, мир", "Hello, ёж\u0000", "ОК");
		edit(phone, strings, "second", "dropped", "Отмена");
		edit(phone, strings, TEXT, "новый текст", "ОК");
		assertEquals(Arrays.asList("Hello, ёж\u0000", "second", "новый текст"), Phone.rows(strings));

		for (int level : new int[] {9, 0}) {
			phone.fire("Сохранить", strings);
			List levels = phone.waitFor(List.class, l -> l.getTitle().equals("Степень сжатия"));
			assertEquals(10, levels.size());
			levels.setSelectedIndex(level, true);
			phone.fire(List.SELECT_COMMAND, levels);
			phone.waitFor(folder);

			Map<String, byte[]> saved = unzip(jar, ZipEntry.DEFLATED);
			assertEquals("Hello, ёж\u0000", Classes.call(saved.get("Greeter.class"), "Greeter", "hello"));
			assertEquals("second", Classes.call(saved.get("Greeter.class"), "Greeter", "other"));
			assertEquals(1234567890123L, Classes.call(saved.get("Greeter.class"), "Greeter", "big"));
			assertEquals("новый текст", new String(saved.get("res/readme.txt"), StandardCharsets.UTF_8));
			assertArrayEquals(binary, saved.get("img.bin"));
			long packed = new ZipFile(jar).getEntry("img.bin").getCompressedSize();
			assertTrue("level " + level + ": " + packed, level == 0 ? packed > binary.length : packed < binary.length / 10);

			// the saved archive opens again with the edits
			phone.select(folder, "app.jar");
			strings = phone.waitFor(List.class, l -> l != folder);
			assertEquals(Arrays.asList("Hello, ёж\u0000", "second", "новый текст"), Phone.rows(strings));
		}
	}

	@Test
	public void closeLeavesFileAndNonArchiveAlerts() throws Exception {
		File e = new File(tmp.getRoot(), "e");
		byte[] before = Files.readAllBytes(makeJar(e).toPath());
		Files.write(new File(e, "bad.jar").toPath(), "no zip here, just some text".getBytes());
		Phone phone = Phone.startJsr75("com.galtanor.ClassTranslator", tmp.getRoot());
		phone.select(phone.waitFor(List.class), "e/");
		List folder = phone.waitFor(List.class, l -> Phone.rows(l).contains("bad.jar"));

		phone.select(folder, "app.jar");
		List strings = phone.waitFor(List.class, l -> l != folder);
		edit(phone, strings, "second", "changed", "ОК");
		phone.fire("Закрыть", strings);
		phone.waitFor(folder);
		assertArrayEquals(before, Files.readAllBytes(new File(e, "app.jar").toPath()));

		phone.select(folder, "bad.jar");
		Alert alert = phone.waitFor(Alert.class);
		assertEquals("Файл не является архивом", alert.getString());
		phone.fire("OK", alert);
		phone.waitFor(folder);
	}
}
