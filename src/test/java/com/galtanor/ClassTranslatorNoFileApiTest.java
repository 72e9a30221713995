package com.galtanor;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import harness.Phone;

/** ClassTranslator on a phone with no file API: the alert, and its command ends the MIDlet. */
public class ClassTranslatorNoFileApiTest {
	@Test
	public void noFileApiShowsAlertThenExits() {
		Phone phone = Phone.start("com.galtanor.ClassTranslator", null, null);
		Alert alert = phone.waitFor(Alert.class);
		assertTrue(alert.getString(), alert.getString().startsWith("Файловая система не поддерживается"));
		phone.fire("Выход", alert);
		assertTrue(phone.ended());
	}
}
