package app.help;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Встроенный проводник для навигации по файловой системе.
 * <p>
 * Формат отображения пути: всегда переменная часть заканчивается
 * "/", то есть управление происходит по конечному слэшу. Если в
 * конце стоит слэш, значит это определённо папка (не файл). 
 */
public final class FileBrowser implements Runnable, CommandListener {
	private Command						exitCommand		= new Command("Выход", Command.EXIT, 1);
	private Command						upCommand		= new Command("Вверх", Command.BACK, 1);

	/**
	 * The root listing is detected by the path being exactly this long; every deeper path is
	 * longer.
	 */
	private static String					rootUrl			= "file:///";
	private Stack							history			= new Stack();
	private Display							display;
	private Runnable							exitAction;
	/**
	 * Always ends with "/". Selecting a folder appends its name, and the up command trims the path
	 * back to the previous slash.
	 */
	private StringBuffer						currentPath		= new StringBuffer().append(rootUrl);
	private HelpForm							helpScreen;
	private FileCopier						copier;

	private Image							driveIcon		= loadImage("/res/drive.png");
	private Image							folderIcon		= loadImage("/res/folder.png");
	private Image							appIcon			= loadImage("/res/application.png");
	private Image							helpIcon		= loadImage("/res/help.png");

	/**
	 * Returns null when the resource can't be loaded; List.append accepts a null image, so the
	 * entry just shows without an icon.
	 */
	private static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			return null;
		}
	}

	public FileBrowser(Display display, Runnable exitAction) {
		this.display = display;
		this.exitAction = exitAction;
		helpScreen = new HelpForm(display);
		copier = new FileCopier(display);
	}

	/*
	 * Этот метод строит очередной экран для пути: справку, сообщение об
	 * ошибке или новый список.
	 */

	private Displayable buildListing(StringBuffer path) {
		// The help entry is a virtual folder appended to the root listing, so it is caught here
		// before any connection is opened.
		if (path.toString().equals(rootUrl + "Помощь/")) {
			return helpScreen;
		}
		List ui = new List("ClassTranslator", Choice.IMPLICIT);
		Enumeration e = null;
		ManagedFileConnection conn = null;
		try {
			conn = ConnectionFactory.open(path.toString());
			// With no file API there is no connection, and the alert's only command is exit.
			if (conn == null) {
				Alert alert = new Alert("Ошибка!", "Файловая система не поддерживается. Обратитесь к автору.", null,
						AlertType.INFO);
				alert.addCommand(exitCommand);
				alert.setCommandListener(this);
				return alert;
			}
			// At the root the drives are listed instead of directory entries.
			if (path.length() == rootUrl.length()) {
				e = conn.listRoots();
			} else {
				e = conn.listEntries();
			}
			conn.close();
		} catch (IOException x) {
			// On failure the connection is closed quietly, and the alert offers only "up", which
			// returns to the previous screen in history; at the root, with no history, it offers exit.
			if (null != conn)
				try {
					conn.close();
				} catch (IOException ex) {
				}
			String message = x.getMessage();
			if (null == message) {
				message = "Произошла неопознанная ошибка";
			}
			Alert alert = new Alert("I/O Ошибка!", message, null, AlertType.INFO);
			alert.addCommand(path.length() == rootUrl.length() ? exitCommand : upCommand);
			alert.setCommandListener(this);
			return alert;
		}
		// Sorting is best effort; a failure must not stop the listing from being shown.
		try {
			e = sortEntries(e);
		} catch (Throwable t) {
			// leave the entries unsorted
		}
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			// At the root every entry gets the drive icon. Elsewhere a trailing "/" means folder,
			// ".jar" in any case means application, and anything else gets no icon.
			Image iconImage = path.length() == rootUrl.length() ? driveIcon
					: name.endsWith("/") ? folderIcon : (endsWithIgnoreCase(name, ".jar") ? appIcon : null);
			ui.append(name, iconImage);
		}
		// Help is appended after sorting, so it always stays last in the root list.
		if (path.length() == rootUrl.length()) {
			ui.append("Помощь/", helpIcon);
		}
		// At the root the back key exits; deeper it goes up one level.
		ui.addCommand(path.length() == rootUrl.length() ? exitCommand : upCommand);
		ui.setCommandListener(this);
		return ui;
	}

	/** возвращает отсортированный Enumeration: сначала папки, потом файлы, без учёта регистра */
	private static Enumeration sortEntries(Enumeration src) {
		Vector v = new Vector();
		while (src.hasMoreElements()) {
			v.addElement(src.nextElement());
		}
		// The gap halves from size/2 down to 1, and the last pass with gap 1 is a plain insertion
		// sort, so the result is fully ordered. Five entries use gaps 2 and 1.
		for (int off = v.size() >> 1; off > 0; off = off >> 1) {
			for (int i = off; i < v.size(); i += off) {
				int j;
				String key = v.elementAt(i).toString();
				for (j = i; j > 0; j -= off) {
					Object tmp = v.elementAt(j - off);
					int cmp; // compare result
					String strTmp = tmp.toString();
					// Folders compare as smaller than files, so they move to the front; two of the
					// same kind compare by name.
					if (key.endsWith("/")) {
						if (!strTmp.endsWith("/")) {
							cmp = -1;
						} else {
							cmp = compareNamesIgnoreCase(key, strTmp);
						}
					} else {
						if (strTmp.endsWith("/")) {
							cmp = 1;
						} else {
							cmp = compareNamesIgnoreCase(key, strTmp);
						}
					}
					if (cmp < 0) {
						v.setElementAt(tmp, j);
					} else {
						break;
					}
				}
				v.setElementAt(key, j);
			}
		}
		return v.elements();
	}

	/**
	 * Only ASCII A-Z are folded, so Cyrillic and other letters compare by raw char value. When one
	 * name is a prefix of the other, the shorter sorts first: "ab" before "abc".
	 */
	private static int compareNamesIgnoreCase(String a, String b) {
		int len = a.length();
		if (len > b.length()) {
			len = b.length();
		}
		for (int k = 0; k < len; ++k) {
			char ac = a.charAt(k);
			if ('A' <= ac && ac <= 'Z') {
				ac += 'a' - 'A';
			}
			char bc = b.charAt(k);
			if ('A' <= bc && bc <= 'Z') {
				bc += 'a' - 'A';
			}
			if (ac < bc) {
				return -1;
			}
			if (ac > bc) {
				return 1;
			}
		}
		if (a.length() > b.length()) {
			return 1;
		}
		if (a.length() < b.length()) {
			return -1;
		}
		return 0;
	}

	/**
	 * Only a's letters are folded, so b must already be lower case: ".jar" matches "APP.JAR".
	 */
	private static boolean endsWithIgnoreCase(String a, String b) {
		int alen = a.length();
		int blen = b.length();

		// A suffix longer than the name cannot match, and the check keeps the index below from
		// going negative.
		if (blen > alen)
			return false;

		for (int i = 0; i < blen; ++i) {
			char ca = a.charAt(alen - blen + i);
			if ('A' <= ca && ca <= 'Z') {
				ca += 'a' - 'A';
			}
			char cb = b.charAt(i);
			if (ca != cb) {
				return false;
			}
		}
		return true;
	}

	/** shows the screen for the current path */
	public final void run() {
		display.setCurrent(buildListing(currentPath));
	}

	/** user event handler */
	public final void commandAction(Command c, Displayable d) {
		// debug output of the current path and the screen history
		System.out.println(currentPath.toString());
		for (int i = 0; i < history.size(); i++) {
			System.out.print(history.elementAt(i).toString() + " ");
		}
		System.out.println();

		if (c == exitCommand) {
			exitAction.run();
			return;
		}
		if (c == upCommand) {
			display.setCurrent((Displayable) history.pop());
			String path = currentPath.toString();
			int end = path.lastIndexOf('/');
			if (end == path.length() - 1) {
				end = path.lastIndexOf('/', end - 1);
			}
			currentPath.setLength(end + 1);
			return;
		}
		List currentScreen = (List) display.getCurrent();
		int selectedIndex = currentScreen.getSelectedIndex();
		// An empty list reports -1.
		if (selectedIndex < 0 || selectedIndex >= currentScreen.size())
			return;
		String selectedEntry = currentScreen.getString(selectedIndex);
		if (selectedEntry.endsWith("/")) {
			// The current screen is saved before descending so that "up" can return to it.
			history.push(display.getCurrent());
			Displayable nextScreen = buildListing(currentPath.append(selectedEntry));
			if (nextScreen == helpScreen) {
				// Help is not a real folder, so the appended "Помощь/" is cut off again.
				currentPath.setLength(rootUrl.length());
				history.pop(); // the help screen is not part of the history
				helpScreen.rememberCurrent();
			}
			display.setCurrent(nextScreen);
		} else {
			// Anything without a trailing slash is a file. The copier runs on its own thread, so
			// this handler returns at once.
			copier.copy(currentPath.toString() + selectedEntry);
			new Thread(copier).start();
		}
	}
}
