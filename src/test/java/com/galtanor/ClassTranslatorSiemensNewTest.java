/*
 * Runs ClassTranslator on the Siemens file scheme over a temporary folder. The c folder holds Zeta
 * and alpha folders, A.txt and b.jar, a jar with one compiled class. The test checks that roots
 * show as uppercase drives plus Помощь/ and that folders in c come first. It then opens the jar,
 * edits its only string in the editor Form and saves at the first compression level. Finally it
 * reads the class back from the jar on disk to confirm the new string.
 */
package com.galtanor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import harness.Classes;
import harness.Phone;

/** ClassTranslator on a Siemens phone: it reaches the files through app.help.SiemensFileConnection. */
public class ClassTranslatorSiemensNewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listsFoldersMarkedFirstThenEditsAndSavesAJar() throws Exception {
		File fs = tmp.getRoot();
		new File(fs, "c/Zeta").mkdirs();
		new File(fs, "c/alpha").mkdirs();
		Files.write(new File(fs, "c/A.txt").toPath(), new byte[] {1});
		File jar = new File(fs, "c/b.jar");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
			zip.putNextEntry(new ZipEntry("Hi.class"));
			zip.write(Classes.compile("Hi", "public class Hi { public static Object run() { return \"Привет\"; } }"));
		}
		// The drive folders are found under this path, so it is set before the phone starts.
		System.setProperty("siemens.root", fs.getPath());
		Phone phone = Phone.start("com.galtanor.ClassTranslator", "com.siemens.mp.io.FileScheme", new HashMap<>());
		List roots = phone.waitFor(List.class);
		// E:/ is listed although only the c folder was made.
		assertEquals(Arrays.asList("C:/", "E:/", "Помощь/"), Phone.rows(roots));
		phone.select(roots, "C:/");
		List c = phone.waitFor(List.class, l -> l != roots);
		// Folders first and marked with a slash, each group ordered without regard to case: alpha
		// before Zeta.
		assertEquals(Arrays.asList("alpha/", "Zeta/", "A.txt", "b.jar"), Phone.rows(c));

		phone.select(c, "b.jar");
		List strings = phone.waitFor(List.class, l -> l != c);
		assertEquals(Arrays.asList("Привет"), Phone.rows(strings));
		phone.select(strings, "Привет");
		Form editor = phone.waitFor(Form.class, f -> f.getTitle().endsWith("Редактор"));
		((TextField) editor.get(0)).setString("Пока");
		phone.fire("ОК", editor);
		phone.waitFor(strings);
		phone.fire("Сохранить", strings);
		List levels = phone.waitFor(List.class, l -> l.getTitle().equals("Степень сжатия"));
		// Row 0 of the ten levels, the lowest one.
		levels.setSelectedIndex(0, true);
		phone.fire(List.SELECT_COMMAND, levels);
		phone.waitFor(c);
		// The jar is opened after the save returns to the folder, and the class is run to read the
		// edited string.
		try (ZipFile z = new ZipFile(jar)) {
			assertEquals("Пока", Classes.call(z.getInputStream(z.getEntry("Hi.class")).readAllBytes(), "Hi", "run"));
		}
	}
}
