import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import harness.Phone;

/** The older Midlet on a phone with no file API at all. */
public class MidletNoFileApiTest {
	@Test
	public void errorFormCommandEndsTheMidlet() {
		Phone phone = Phone.start("Midlet", null, null);
		Form error = phone.waitFor(Form.class, f -> "Ошибка".equals(f.getTitle()));
		assertEquals("Неизвестная файловая система!\n", ((StringItem) error.get(0)).getText());
		phone.fire("Выход", error);
		assertTrue(phone.ended());
	}
}
