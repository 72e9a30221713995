package harness;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts a MIDlet inside MicroEmulator in this JVM, headless, as org.microemu.app.Headless does,
 * and acts on its screens as a user's key presses would.
 */
public final class Phone {
	public final MIDlet midlet;
	public final Display display;

	private Phone(MIDlet midlet) {
		this.midlet = midlet;
		this.display = Display.getDisplay(midlet);
	}

	/** JSR-75 roots are the folders under fsRoot. */
	public static Phone startJsr75(String midletClass, File fsRoot) {
		Map<String, String> params = new HashMap<>();
		params.put("fsRoot", fsRoot.getAbsolutePath() + "/");
		return start(midletClass, "org.microemu.cldc.file.FileSystem", params);
	}

	/** Starts with one extension (or none when implClass is null). */
	public static Phone start(String midletClass, String implClass, Map<String, String> params) {
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			public InputStream getResourceAsStream(String name) { return MIDlet.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		Common common = new Common(context);
		if (implClass != null) {
			common.registerImplementation(implClass, params, true);
		}
		List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", midletClass));
		common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		common.initMIDlet(true);
		return new Phone(MIDletBridge.getCurrentMIDlet());
	}

	/** Waits until the current screen matches. */
	public <T extends Displayable> T waitFor(Class<T> type, Predicate<T> test) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			Displayable d = display.getCurrent();
			if (type.isInstance(d) && test.test(type.cast(d))) {
				return type.cast(d);
			}
			sleep(20);
		}
		throw new AssertionError("screen not shown; current: " + describe(display.getCurrent()));
	}

	public <T extends Displayable> T waitFor(Class<T> type) {
		return waitFor(type, d -> true);
	}

	/** Waits until this very screen is current. */
	public void waitFor(Displayable screen) {
		waitFor(Displayable.class, d -> d == screen);
	}

	public static String describe(Displayable d) {
		return d == null ? "null" : d.getClass().getName() + " \"" + d.getTitle() + "\"";
	}

	/** The screen's command with this label. */
	public static Command command(Displayable d, String label) {
		try {
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			for (Object c : (java.util.Vector<?>) m.invoke(d)) {
				if (((Command) c).getLabel().equals(label)) {
					return (Command) c;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no command " + label + " on " + describe(d));
	}

	/** Fires a command to the screen's listener as a key press would, and waits till it has run. */
	public void fire(Command c, Displayable d) {
		serially(() -> MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(c, d));
	}

	/** Fires the item command that is the default command of one of the form's items to the item's listener. */
	public void fireItem(String label, Form form) {
		try {
			Field command = Item.class.getDeclaredField("defaultCommand");
			Field listener = Item.class.getDeclaredField("commandListener");
			// the item count, as Form.size() may be overridden (TranslatorForm's is its text length)
			Field count = Form.class.getDeclaredField("numOfItems");
			command.setAccessible(true);
			listener.setAccessible(true);
			count.setAccessible(true);
			for (int i = 0; i < count.getInt(form); i++) {
				Item item = form.get(i);
				Command c = (Command) command.get(item);
				if (c != null && c.getLabel().equals(label)) {
					ItemCommandListener l = (ItemCommandListener) listener.get(item);
					serially(() -> l.commandAction(c, item));
					return;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no item command " + label + " on " + describe(form));
	}

	/** Runs the action in the display's event thread, as key presses run, and waits till it has run. */
	private void serially(Runnable action) {
		AtomicReference<Throwable> failure = new AtomicReference<>();
		Object done = new Object();
		boolean[] ran = new boolean[1];
		display.callSerially(() -> {
			try {
				action.run();
			} catch (Throwable t) {
				failure.set(t);
			}
			synchronized (done) {
				ran[0] = true;
				done.notifyAll();
			}
		});
		synchronized (done) {
			long end = System.currentTimeMillis() + 15000;
			while (!ran[0] && System.currentTimeMillis() < end) {
				try {
					done.wait(100);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
		if (failure.get() != null) {
			throw new AssertionError("command failed", failure.get());
		}
	}

	public void fire(String label, Displayable d) {
		fire(command(d, label), d);
	}

	/** Picks a row of an implicit list, as the select key does. */
	public void select(javax.microedition.lcdui.List list, String row) {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(row)) {
				list.setSelectedIndex(i, true);
				fire(javax.microedition.lcdui.List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError("no row " + row + " in " + rows(list));
	}

	public static List<String> rows(javax.microedition.lcdui.List list) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			r.add(list.getString(i));
		}
		return r;
	}

	/** True once the MIDlet has ended (the emulator's launcher became current). */
	public boolean ended() {
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
