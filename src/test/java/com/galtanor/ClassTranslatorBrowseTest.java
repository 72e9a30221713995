/*
 * Browses a JSR-75 tree with ClassTranslator: folders c (holding Alpha, beta and three files) and
 * an empty e. The test checks that the root list ends with a Помощь/ row and that folders come
 * before files. It enters and leaves an empty folder, then pages through help until it wraps
 * around, and exits. The help Form is read again after each Далее without waiting for a new
 * screen, so its pages replace the first item of the same Form.
 */
package com.galtanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import harness.Phone;

/** Browsing and help, through ClassTranslator on JSR-75 files. */
public class ClassTranslatorBrowseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void browsesFoldersFirstThenHelpAndExit() throws Exception {
		File fs = tmp.newFolder("fs");
		File c = new File(fs, "c");
		new File(c, "beta").mkdirs();
		new File(c, "Alpha").mkdirs();
		new File(fs, "e").mkdirs();
		for (String name : new String[] {"b.txt", "A.jar", "c.TXT"}) {
			Files.write(new File(c, name).toPath(), new byte[] {1});
		}
		Phone phone = Phone.startJsr75("com.galtanor.ClassTranslator", fs);
		List roots = phone.waitFor(List.class);
		// The drives come first, then one help row.
		assertEquals(Arrays.asList("c/", "e/", "Помощь/"), Phone.rows(roots));

		phone.select(roots, "c/");
		List folder = phone.waitFor(List.class, l -> l != roots);
		// Folders first, then files, each group in an order that ignores case: Alpha before beta,
		// A.jar before b.txt before c.TXT.
		assertEquals(Arrays.asList("Alpha/", "beta/", "A.jar", "b.txt", "c.TXT"), Phone.rows(folder));
		phone.select(folder, "Alpha/");
		List alpha = phone.waitFor(List.class, l -> l != folder);
		assertEquals(0, alpha.size());
		phone.fire("Вверх", alpha);
		phone.waitFor(folder);
		phone.fire("Вверх", folder);
		phone.waitFor(roots);

		phone.select(roots, "Помощь/");
		Form help = phone.waitFor(Form.class);
		String first = ((StringItem) help.get(0)).getText();
		phone.fire("Далее", help);
		assertNotEquals(first, ((StringItem) help.get(0)).getText());
		// One Далее was pressed above; eight more make nine, which wraps back to the first page.
		for (int i = 1; i < 9; i++) {
			phone.fire("Далее", help);
		}
		assertEquals("nine pages, then the first again", first, ((StringItem) help.get(0)).getText());
		phone.fire("Закрыть", help);
		phone.waitFor(roots);

		phone.fire("Выход", roots);
		assertTrue(phone.ended());
	}
}
