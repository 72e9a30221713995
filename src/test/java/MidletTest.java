/*
 * Runs the older Midlet on JSR-75 files rooted at tmp/fs, which the static fs() builds with a
 * c/sub folder. The tests write classes compiled from SRC or from inline sources into c/. open
 * walks from the roots to a class's string list and edit puts new text in a row's TextBox, so each
 * test starts from the same steps. Across the tests they cover browsing, the backup on open,
 * editing with its cancel prompts, saving, keeping or dropping the backup, help paging, the about
 * alert and exit. They also cover MIDP-2 alerts, folders of 300 entries or ones deleted while
 * open, a 600-character string and a failed save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import harness.Classes;
import harness.Phone;

/** The older Midlet on JSR-75 files (roots are read once per JVM, so the tests share one). */
public class MidletTest {
	/**
	 * Static, so every test writes into the same fs folder under one temporary root.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * SAME is a compile-time constant equal to the "Мир" literal, so both share one string and the
	 * list shows three rows: Привет, Мир, ok. The long and double are not strings and never appear
	 * as rows. After the save, the program prints Мир twice and the numbers unchanged.
	 */
	static final String SRC = "public class Greeter { public static final String SAME = \"Мир\";"
			+ " public static Object run() { long l = 1234567890123L; double d = 2.5e10;"
			+ " return java.util.Arrays.asList(\"Привет\", SAME, \"Мир\", l, d, \"ok\").toString(); } }";

	/**
	 * Called by each test: mkdirs does nothing when c/sub already exists, so the shared folder is
	 * reused.
	 */
	static File fs() {
		File fs = new File(tmp.getRoot(), "fs");
		new File(fs, "c/sub").mkdirs();
		return fs;
	}

	/** Opens c/<cls> from the roots; returns the class's string list. */
	static List open(Phone phone, File cls) throws Exception {
		// The first list that contains a c/ row is taken as the roots.
		List roots = phone.waitFor(List.class, l -> Phone.rows(l).contains("c/"));
		phone.select(roots, "c/");
		List c = phone.waitFor(List.class, l -> l != roots);
		phone.select(c, cls.getName());
		return phone.waitFor(List.class, l -> "Строки класса".equals(l.getTitle()));
	}

	/**
	 * Checks that the box opens holding the row's current text before replacing it; the caller
	 * fires the command.
	 */
	static TextBox edit(Phone phone, List strings, String row, String text) {
		phone.select(strings, row);
		TextBox box = phone.waitFor(TextBox.class);
		assertEquals(row, box.getString());
		box.setString(text);
		return box;
	}

	static String text(Form f) {
		return ((StringItem) f.get(0)).getText();
	}

	@Test
	public void browseOpenEditSaveKeepBackupHelpAndExit() throws Exception {
		File fs = fs();
		byte[] original = Classes.compile("Greeter", SRC);
		File cls = new File(fs, "c/Greeter.class");
		Files.write(cls.toPath(), original);
		Phone phone = Phone.startJsr75("Midlet", fs);

		List roots = phone.waitFor(List.class);
		phone.select(roots, "c/");
		List c = phone.waitFor(List.class, l -> l != roots);
		phone.select(c, "sub/");
		List sub = phone.waitFor(List.class, l -> l != c);
		phone.fire("Вверх", sub);
		List back = phone.waitFor(List.class, l -> l != sub);
		// Going up reselects the folder just left rather than the first row.
		assertEquals("the row of sub/ is selected again", "sub/", back.getString(back.getSelectedIndex()));

		phone.select(back, "Greeter.class");
		List strings = phone.waitFor(List.class, l -> "Строки класса".equals(l.getTitle()));
		// The backup appears as soon as the class is opened, before any edit.
		assertArrayEquals(original, Files.readAllBytes(new File(fs, "c/Greeter.class.bak").toPath()));
		assertEquals(Arrays.asList("Привет", "Мир", "ok"), Phone.rows(strings));

		phone.fire("Задать", edit(phone, strings, "Привет", "Здравствуй"));
		phone.waitFor(strings);
		phone.fire("Задать", edit(phone, strings, "ok", "хорошо"));
		phone.waitFor(strings);
		// Cancel with the text unchanged returns straight to the list; with changed text (Свет) it
		// asks first, and Нет keeps the box and its text.
		TextBox box = edit(phone, strings, "Мир", "Мир");
		phone.fire("Отмена", box);
		phone.waitFor(strings);
		box = edit(phone, strings, "Мир", "Свет");
		phone.fire("Отмена", box);
		Form ask = phone.waitFor(Form.class);
		assertEquals("Отменить ввод?", text(ask));
		phone.fire("Нет", ask);
		phone.waitFor(box);
		assertEquals("Свет", box.getString());
		phone.fire("Отмена", box);
		phone.fire("Да", phone.waitFor(Form.class));
		phone.waitFor(strings);
		// Only the two confirmed edits show, and Мир is untouched after both cancels.
		assertEquals(Arrays.asList("Здравствуй", "Мир", "хорошо"), Phone.rows(strings));

		phone.fire("Сохран", strings);
		assertEquals("[Здравствуй, Мир, Мир, 1234567890123, 2.5E10, хорошо]",
				Classes.call(Files.readAllBytes(cls.toPath()), "Greeter", "run"));
		// Saving does not overwrite the backup: it still holds the bytes from before any edit.
		assertArrayEquals(original, Files.readAllBytes(new File(fs, "c/Greeter.class.bak").toPath()));

		phone.fire("Закрыть", strings);
		Form keep = phone.waitFor(Form.class);
		// The unsaved-changes question is skipped because the edits were saved.
		assertEquals("saved: only the backup question", "Оставить запасной файл?", text(keep));
		phone.fire("Да", keep);
		List files = phone.waitFor(List.class, l -> Phone.rows(l).contains("Greeter.class.bak"));

		phone.fire("Помощь", files);
		Form help = phone.waitFor(Form.class, f -> "Помощь".equals(f.getTitle()));
		String first = text(help);
		// From the first page, 11 presses of Далее come back to it, so help has 11 pages.
		for (int i = 0; i < 11; i++) {
			Form page = help;
			phone.fire("Далее", page);
			help = phone.waitFor(Form.class, f -> f != page);
		}
		assertEquals("eleven pages, then the first again", first, text(help));
		phone.fire("Закрыть", help);
		phone.waitFor(files);
		phone.fire("О проге", files);
		Alert about = phone.waitFor(Alert.class);
		assertTrue(about.getString().startsWith("ClassTranslator v1.2"));
		phone.fire("OK", about);
		phone.waitFor(files);
		phone.fire("Вверх", files);
		phone.fire("Выход", phone.waitFor(List.class, l -> l != files));
		assertTrue(phone.ended());
	}

	@Test
	public void alertsOnMidp2CloseUnsavedAsksThenDeletesBackup() throws Exception {
		File fs = fs();
		byte[] original = Classes.compile("Greeter", SRC);
		File cls = new File(fs, "c/Other.class");
		Files.write(cls.toPath(), original);
		// The profile is set only while the phone starts and is cleared in finally, so later tests
		// start without it; on this profile the prompts come as Alerts, not Forms.
		System.setProperty("microedition.profiles", "MIDP-2.0");
		Phone phone;
		try {
			phone = Phone.startJsr75("Midlet", fs);
		} finally {
			System.clearProperty("microedition.profiles");
		}
		List strings = open(phone, cls);
		phone.fire("Задать", edit(phone, strings, "ok", "хорошо"));
		phone.waitFor(strings);

		phone.fire("Закрыть", strings);
		Alert unsaved = phone.waitFor(Alert.class);
		assertEquals("Выйти без сохранения?", unsaved.getString());
		phone.fire("Нет", unsaved);
		phone.waitFor(strings);
		phone.fire("Закрыть", strings);
		phone.fire("Да", phone.waitFor(Alert.class));
		// After Да to leaving unsaved, the backup question follows as a second alert.
		Alert keep = phone.waitFor(Alert.class, a -> a.getString().equals("Оставить запасной файл?"));
		phone.fire("Нет", keep);
		phone.waitFor(List.class, l -> Phone.rows(l).contains("Other.class"));
		assertFalse(new File(fs, "c/Other.class.bak").exists());
		// Closing unsaved with Нет to the backup leaves the class as written and no .bak beside
		// it.
		assertArrayEquals("closed unsaved: untouched", original, Files.readAllBytes(cls.toPath()));
	}

	@Test
	public void bigFolderAndVanishedFolderStillList() throws Exception {
		File fs = fs();
		File many = new File(fs, "c/many");
		many.mkdirs();
		// 300 entries, as in the Siemens tests, to check a listing beyond 256 rows.
		for (int i = 0; i < 300; i++) {
			Files.write(new File(many, "f" + i + ".txt").toPath(), new byte[0]);
		}
		File inner = new File(fs, "c/gone/inner");
		inner.mkdirs();
		Phone phone = Phone.startJsr75("Midlet", fs);
		List roots = phone.waitFor(List.class, l -> Phone.rows(l).contains("c/"));
		phone.select(roots, "c/");
		List c = phone.waitFor(List.class, l -> l != roots);
		phone.select(c, "many/");
		List big = phone.waitFor(List.class, l -> l != c);
		assertEquals(300, big.size());

		phone.fire("Вверх", big);
		List back = phone.waitFor(List.class, l -> l != big);
		phone.select(back, "gone/");
		List gone = phone.waitFor(List.class, l -> l != back);
		phone.select(gone, "inner/");
		List in = phone.waitFor(List.class, l -> l != gone);
		// Both folders are deleted while the phone is inside inner, so going up lists a folder
		// that no longer exists.
		inner.delete();
		inner.getParentFile().delete();
		phone.fire("Вверх", in);
		List unlisted = phone.waitFor(List.class, l -> l != in);
		assertEquals("a folder that can't be listed shows empty", 0, unlisted.size());
		phone.fire("Вверх", unlisted);
		assertTrue(Phone.rows(phone.waitFor(List.class, l -> l != unlisted)).contains("many/"));
	}

	@Test
	public void longStringEditsAndFailedSaveStaysUnsaved() throws Exception {
		File fs = fs();
		// A 600-character string, long enough to need more than one byte for its length.
		String wide = "x".repeat(600);
		File cls = new File(fs, "c/Wide.class");
		Files.write(cls.toPath(), Classes.compile("Wide", "public class Wide { static String s = \"" + wide + "\"; }"));
		Phone phone = Phone.startJsr75("Midlet", fs);
		List strings = open(phone, cls);
		phone.fire("Задать", edit(phone, strings, wide, "y"));
		phone.waitFor(strings);

		// With the backup removed, the save shows an Ошибка alert and the edit stays unsaved.
		new File(fs, "c/Wide.class.bak").delete();
		phone.fire("Сохран", strings);
		assertEquals("Ошибка", phone.waitFor(Alert.class).getTitle());
		phone.fire("Закрыть", strings);
		assertEquals("a failed save leaves the edits unsaved", "Выйти без сохранения?", text(phone.waitFor(Form.class)));
	}
}
