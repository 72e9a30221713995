/*
 * Checks translation in ClassTranslator's string editor. A TranslationServer runs on a free local
 * port and is set as the HTTP proxy. The test opens a jar holding one class, picks the source and
 * target languages, and fires Перевести. It then polls the result item's label until the
 * translation arrives, and Заменить copies it into the text field. It also checks that an empty
 * field changes nothing and that a stopped server gives a network error label.
 */
package com.galtanor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import harness.Classes;
import harness.Phone;
import translator.TranslationServer;

/** Translation in the editor of an archive's string, through the stand-in service as proxy. */
public class TranslationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void translatesReplacesAndReportsNetworkErrors() throws Exception {
		// Port 0 lets the system pick a free port, read back through port().
		TranslationServer server = TranslationServer.start(0);
		// The phone's HTTP requests go through this proxy, so they reach the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.port()));
		File fs = tmp.newFolder("fs");
		File c = new File(fs, "c");
		c.mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(c, "a.jar")))) {
			zip.putNextEntry(new ZipEntry("A.class"));
			zip.write(Classes.compile("A", "public class A { public static String s() { return \"hello\"; } }"));
		}
		Phone phone = Phone.startJsr75("com.galtanor.ClassTranslator", fs);
		List roots = phone.waitFor(List.class);
		phone.select(roots, "c/");
		List folder = phone.waitFor(List.class, l -> l != roots);
		phone.select(folder, "a.jar");
		List strings = phone.waitFor(List.class, l -> Phone.rows(l).contains("hello"));
		phone.select(strings, "hello");
		// TranslatorForm, loaded by the MIDlet's class loader
		Form editor = phone.waitFor(Form.class, f -> f.getTitle().endsWith("Редактор"));
		TextField field = (TextField) editor.get(0);
		Item result = editor.get(3);

		// The newline comes back as a space in the result: мир hi.
		field.setString("мир\nhi");
		// from "Английский" (en) to "Русский" (ru): the target list has no "Авто" row
		((ChoiceGroup) editor.get(1)).setSelectedIndex(1, true);
		((ChoiceGroup) editor.get(2)).setSelectedIndex(2, true);
		phone.fireItem("Перевести", editor);
		awaitLabel(result, "[en>ru] мир hi");
		phone.fireItem("Заменить", editor);
		assertEquals("[en>ru] мир hi", field.getString());

		field.setString("");
		phone.fireItem("Перевести", editor);
		// Nothing should arrive for an empty field, so a fixed wait stands in for polling and the
		// old label must remain.
		Phone.sleep(500);
		assertEquals("an empty field sends nothing", "[en>ru] мир hi", result.getLabel());

		// With the server stopped, the next request fails and the label reports the network error.
		server.stop();
		field.setString("x");
		phone.fireItem("Перевести", editor);
		awaitLabel(result, "Ошибка сети");
	}

	private static void awaitLabel(Item item, String expected) {
		// Polls every 100 ms, up to 100 times (about ten seconds), then asserts once so a timeout
		// shows the last label.
		for (int i = 0; i < 100 && !expected.equals(item.getLabel()); i++) {
			Phone.sleep(100);
		}
		assertEquals(expected, item.getLabel());
	}
}
