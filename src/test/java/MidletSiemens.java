/*
 * Drives the older Midlet through the Siemens file scheme on a folder tree that it builds under
 * fs. The tree has drive folders a, b and c, with 300 empty files in b and a compiled class at
 * a/Hi.class. The test checks that the drive list equals roots, that all of b's files are listed,
 * and the order of a's rows. It then checks that leaving an empty folder reselects its row, and
 * that opening the class writes a .bak copy. Finally it edits and saves a shorter string and
 * closes without keeping the backup.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import harness.Classes;
import harness.Phone;

/** The steps that the tests of both Siemens phones share. */
final class MidletSiemens {
	/** The drive folders are a, b and c; roots: those the phone lists. */
	static void browseOpenEditSave(File fs, String... roots) throws Exception {
		for (String folder : new String[] {"a/Docs", "a/sub", "b", "c"}) {
			new File(fs, folder).mkdirs();
		}
		// 300 is above 256, so the listing of b:/ checks a count beyond one byte's range.
		for (int i = 0; i < 300; i++) {
			Files.write(new File(fs, "b/f" + i).toPath(), new byte[0]);
		}
		byte[] original = Classes.compile("Hi", "public class Hi { public static Object run() { return \"Привет\"; } }");
		File cls = new File(fs, "a/Hi.class");
		Files.write(cls.toPath(), original);
		// The drive folders are found under this path, so it is set before Phone.start.
		System.setProperty("siemens.root", fs.getPath());
		Phone phone = Phone.start("Midlet", "com.siemens.mp.io.FileScheme", new HashMap<>());

		List drives = phone.waitFor(List.class);
		assertEquals(Arrays.asList(roots), Phone.rows(drives));
		phone.select(drives, "b:/");
		List b = phone.waitFor(List.class, l -> l != drives);
		assertEquals("more entries than 256", 300, b.size());
		phone.fire("Вверх", b);
		List top = phone.waitFor(List.class, l -> l != b);
		phone.select(top, "a:/");
		List a = phone.waitFor(List.class, l -> l != top);
		assertEquals(Arrays.asList("Docs/", "sub/", "Hi.class"), Phone.rows(a));
		phone.select(a, "sub/");
		List sub = phone.waitFor(List.class, l -> l != a);
		assertEquals(0, sub.size());
		phone.fire("Вверх", sub);
		List back = phone.waitFor(List.class, l -> l != sub);
		assertEquals("the row of sub/ is selected again", "sub/", back.getString(back.getSelectedIndex()));

		phone.select(back, "Hi.class");
		List strings = phone.waitFor(List.class, l -> "Строки класса".equals(l.getTitle()));
		assertEquals(Arrays.asList("Привет"), Phone.rows(strings));
		// Opening the class has already written the backup, byte for byte equal to the original.
		assertArrayEquals(original, Files.readAllBytes(new File(fs, "a/Hi.class.bak").toPath()));
		phone.select(strings, "Привет");
		TextBox box = phone.waitFor(TextBox.class);
		box.setString("Пока");
		phone.fire("Задать", box);
		phone.waitFor(strings);
		phone.fire("Сохран", strings);
		// Classes.call defines the saved bytes as a class and runs it, so the new text is read
		// back from a class that loads.
		assertEquals("a shorter string leaves no stale tail", "Пока", Classes.call(Files.readAllBytes(cls.toPath()), "Hi", "run"));

		phone.fire("Закрыть", strings);
		// Answering Нет to the question after closing removes the backup, as the check below
		// shows.
		phone.fire("Нет", phone.waitFor(Form.class));
		phone.waitFor(List.class, l -> Phone.rows(l).contains("Hi.class"));
		assertFalse(new File(fs, "a/Hi.class.bak").exists());
	}
}
