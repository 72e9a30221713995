package app.help;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

/**
 * Открывает архив (jar/zip), показывает его строки для правки и записывает архив обратно.
 * <p>
 * An item is the text of one String constant of a class (itemPool holds the index of its Utf8
 * entry) or the whole text of a text resource (itemPool -1). The items of entry i are
 * items[itemStart[i] .. itemStart[i + 1]), in the order of the archive's central directory.
 */
public final class FileCopier implements Runnable, CommandListener {
	private Command				saveCommand		= new Command("Сохранить", Command.SCREEN, 1);
	private Command				closeCommand	= new Command("Закрыть", Command.BACK, 1);
	private Command				cancelCommand	= new Command("Отмена", Command.BACK, 1);

	private static int[]			crcTable		= new int[256];

	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
			}
			crcTable[n] = c;
		}
	}

	private Display				display;
	private String				url;
	private Displayable			returnScreen;
	/** Bytes read or packed so far; the progress timer shows element 0. */
	private long[]				counts			= new long[1];
	private Gauge					gauge;
	private Timer					timer;
	private List					list;
	private List					levelList;
	private Vector				items;
	private TextEditor			editor;
	private int					editIndex;
	private ListTitleUpdater		titleUpdater;
	/** -1 while the archive is to be read; the chosen packing level once it is to be saved. */
	private int					level;

	private byte[][]				names;
	private int[]					flags;
	private int[]					times;
	private byte[][]				data;
	private int[]					itemStart;
	private int[]					itemPool;

	public FileCopier(Display display) {
		this.display = display;
		levelList = new List("Степень сжатия", Choice.IMPLICIT);
		levelList.append("0 - без сжатия", null);
		for (int i = 1; i < 9; i++) {
			levelList.append(Integer.toString(i), null);
		}
		levelList.append("9 - максимальное", null);
		levelList.addCommand(cancelCommand);
		levelList.setCommandListener(this);
	}

	/** Remembers the file and the screen to return to; run() then opens it. */
	public final void copy(String url) {
		this.url = url;
		returnScreen = display.getCurrent();
		level = -1;
	}

	public final void run() {
		ManagedFileConnection fc = null;
		try {
			fc = ConnectionFactory.open(url);
			if (level < 0) {
				int size = (int) fc.getSize();
				showProgress("Чтение архива", size);
				byte[] zip = new byte[size];
				InputStream in = new CountingInputStream(fc.openInputStream(), counts);
				for (int n = 0, r; n < size; n += r) {
					if ((r = in.read(zip, n, size - n)) < 0) {
						throw new EOFException();
					}
				}
				in.close();
				readArchive(zip);
				timer.cancel();
				list = new List("Строки", Choice.IMPLICIT);
				for (int i = 0; i < items.size(); i++) {
					list.append((String) items.elementAt(i), null);
				}
				list.addCommand(saveCommand);
				list.addCommand(closeCommand);
				list.setCommandListener(this);
				display.setCurrent(list);
				new Thread(getTitleUpdater(this)).start();
			} else {
				byte[] zip = writeArchive();
				// Deleted and created anew, so no tail of a longer old file remains.
				fc.delete();
				fc.create();
				OutputStream out = fc.openOutputStream();
				out.write(zip);
				out.close();
				new ScreenSwitchTask(this).run();
			}
		} catch (Exception e) {
			// Read and write errors, and a file that is no archive, end the same way.
			finish(this);
			String message = e.getMessage();
			final Alert alert = new Alert("Ошибка", message == null ? e.toString() : message, null, AlertType.ERROR);
			// Queued behind the progress form, whose own setCurrent may still be pending.
			display.callSerially(new Runnable() {
				public void run() {
					display.setCurrent(alert, returnScreen);
				}
			});
		} finally {
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == closeCommand) {
			new ScreenSwitchTask(this).run();
		} else if (c == saveCommand) {
			display.setCurrent(levelList);
		} else if (c == cancelCommand) {
			display.setCurrent(list);
		} else if (d == levelList) {
			// The row number is the level; the archive is written on a thread of its own.
			level = levelList.getSelectedIndex();
			new Thread(this).start();
		} else if (list.getSelectedIndex() >= 0) {
			editIndex = list.getSelectedIndex();
			titleUpdater.stopped = true;
			if (editor == null) {
				editor = new TextEditor(display, new ItemSaveTask(this));
			}
			editor.setText((String) items.elementAt(editIndex));
			editor.show();
		}
	}

	private void showProgress(String title, int size) {
		counts[0] = 0;
		Form form = new Form(title);
		// ProgressUpdateTask shows 16-byte units; one more keeps the maximum above zero.
		gauge = new Gauge(null, false, (size >> 4) + 1, 0);
		form.append(gauge);
		display.setCurrent(form);
		timer = new Timer();
		timer.schedule(new ProgressUpdateTask(this), 0, 200);
	}

	/** Unpacks every entry named in the central directory and collects the items. */
	private void readArchive(byte[] z) throws IOException {
		int p = z.length - 22;
		while (p >= 0 && le4(z, p) != 0x06054b50) {
			p--;
		}
		if (p < 0) {
			throw new IOException("Файл не является архивом");
		}
		int n = le2(z, p + 10);
		p = le4(z, p + 16);
		names = new byte[n][];
		flags = new int[n];
		times = new int[n];
		data = new byte[n][];
		itemStart = new int[n + 1];
		itemPool = new int[16];
		items = new Vector();
		for (int i = 0; i < n; i++) {
			// Only the UTF-8 name flag is kept: the sizes are known before each entry is written.
			flags[i] = le2(z, p + 8) & 0x800;
			int method = le2(z, p + 10);
			times[i] = le4(z, p + 12);
			int nameLength = le2(z, p + 28);
			names[i] = new byte[nameLength];
			System.arraycopy(z, p + 46, names[i], 0, nameLength);
			// The sizes come from the directory, so entries with a data descriptor read the same.
			byte[] b = new byte[le4(z, p + 24)];
			int local = le4(z, p + 42);
			int start = local + 30 + le2(z, local + 26) + le2(z, local + 28);
			if (method == 0) {
				System.arraycopy(z, start, b, 0, b.length);
			} else if (method == 8) {
				DeflateDecoder.inflate(z, start, b);
			} else {
				throw new IOException("Неизвестный метод сжатия");
			}
			data[i] = b;
			itemStart[i] = items.size();
			if (isClass(i)) {
				int[] pool = pool(b);
				for (int k = 1; k < pool.length; k++) {
					// A second slot of a long or double points at the magic number, not at a tag 8.
					if (b[pool[k]] == 8) {
						int utf = u2(b, pool[k] + 1);
						addItem(new DataInputStream(new ByteArrayInputStream(b, pool[utf] + 1, b.length)).readUTF(), utf);
					}
				}
			} else if (b.length > 0) {
				char[] chars = new char[b.length];
				try {
					String text = new String(chars, 0, Math.max(0, new Utf8Reader(new ByteArrayInputStream(b)).read(chars, 0, b.length)));
					// A text whose chars encode to other bytes (an overlong form) is no whole text.
					if (utf8(text).length == b.length) {
						addItem(text, -1);
					}
				} catch (IOException x) {
					// not a text: images and other binary data are left out
				}
			}
			p += 46 + nameLength + le2(z, p + 30) + le2(z, p + 32);
		}
		itemStart[n] = items.size();
	}

	private void addItem(String text, int poolIndex) {
		int n = items.size();
		if (n == itemPool.length) {
			int[] grown = new int[n * 2];
			System.arraycopy(itemPool, 0, grown, 0, n);
			itemPool = grown;
		}
		itemPool[n] = poolIndex;
		items.addElement(text);
	}

	/** Packs every entry at the chosen level into a new archive. */
	private byte[] writeArchive() throws IOException {
		int total = 0;
		for (int i = 0; i < data.length; i++) {
			total += data[i].length;
		}
		showProgress("Сохранение архива", total);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream dir = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i++) {
			byte[] b = data[i];
			if (isClass(i)) {
				b = rebuildClass(i);
			} else if (itemStart[i + 1] > itemStart[i]) {
				b = utf8((String) items.elementAt(itemStart[i]));
			}
			byte[] packed = DeflateCompressor.compress(b, 0, b.length, level);
			int crc = -1;
			for (int k = 0; k < b.length; k++) {
				crc = crcTable[(crc ^ b[k]) & 255] ^ (crc >>> 8);
			}
			int offset = out.size();
			put(out, 0x04034b50, 4);
			put(dir, 0x02014b50, 4);
			put(dir, 20, 2);
			// version needed, flags, method 8, time, CRC-32, sizes, name length, no extra field
			for (int k = 0; k < 2; k++) {
				ByteArrayOutputStream o = k == 0 ? out : dir;
				put(o, 20, 2);
				put(o, flags[i], 2);
				put(o, 8, 2);
				put(o, times[i], 4);
				put(o, ~crc, 4);
				put(o, packed.length, 4);
				put(o, b.length, 4);
				put(o, names[i].length, 2);
				put(o, 0, 2);
			}
			out.write(names[i], 0, names[i].length);
			out.write(packed, 0, packed.length);
			// comment length, disk, attributes; then where the local header starts
			put(dir, 0, 10);
			put(dir, offset, 4);
			dir.write(names[i], 0, names[i].length);
			counts[0] += b.length;
		}
		int dirStart = out.size();
		out.write(dir.toByteArray(), 0, dir.size());
		put(out, 0x06054b50, 4);
		put(out, 0, 4);
		put(out, data.length, 2);
		put(out, data.length, 2);
		put(out, dir.size(), 4);
		put(out, dirStart, 4);
		put(out, 0, 2);
		return out.toByteArray();
	}

	/**
	 * The class with the Utf8 entries of its listed strings replaced, written as
	 * DataOutputStream.writeUTF does; all other bytes are copied as they were.
	 */
	private byte[] rebuildClass(int i) throws IOException {
		byte[] b = data[i];
		int[] pool = pool(b);
		String[] texts = new String[pool.length];
		for (int k = itemStart[i]; k < itemStart[i + 1]; k++) {
			texts[itemPool[k]] = (String) items.elementAt(k);
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(o);
		int from = 0;
		for (int k = 1; k < pool.length; k++) {
			if (texts[k] != null) {
				// up to and with the tag byte, then the new length and text
				out.write(b, from, pool[k] + 1 - from);
				out.writeUTF(texts[k]);
				from = pool[k] + 3 + u2(b, pool[k] + 1);
			}
		}
		out.write(b, from, b.length - from);
		return o.toByteArray();
	}

	/**
	 * Offsets of the constant pool entries of a class, by index; the unused second slot of a long
	 * or double stays 0.
	 */
	private static int[] pool(byte[] b) throws IOException {
		int[] pool = new int[u2(b, 8)];
		int p = 10;
		for (int i = 1; i < pool.length; i++) {
			pool[i] = p;
			switch (b[p]) {
				case 1:
					p += 3 + u2(b, p + 1);
					break;
				case 5:
				case 6:
					p += 9;
					i++;
					break;
				case 7:
				case 8:
				case 16:
				case 19:
				case 20:
					p += 3;
					break;
				case 15:
					p += 4;
					break;
				case 3:
				case 4:
				case 9:
				case 10:
				case 11:
				case 12:
				case 17:
				case 18:
					p += 5;
					break;
				default:
					throw new IOException("Класс повреждён");
			}
		}
		return pool;
	}

	private boolean isClass(int i) {
		return new String(names[i]).endsWith(".class");
	}

	/** UTF-8 of one to three bytes a char, as Utf8Reader reads it back. */
	private static byte[] utf8(String s) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x80) {
				o.write(c);
			} else if (c < 0x800) {
				o.write(0xC0 | c >> 6);
				o.write(0x80 | c & 0x3F);
			} else {
				o.write(0xE0 | c >> 12);
				o.write(0x80 | c >> 6 & 0x3F);
				o.write(0x80 | c & 0x3F);
			}
		}
		return o.toByteArray();
	}

	private static int u2(byte[] b, int p) {
		return (b[p] & 255) << 8 | b[p + 1] & 255;
	}

	/** Little-endian, as the zip format stores its numbers. */
	private static int le2(byte[] b, int p) {
		return (b[p] & 255) | (b[p + 1] & 255) << 8;
	}

	private static int le4(byte[] b, int p) {
		return (b[p] & 255) | (b[p + 1] & 255) << 8 | (b[p + 2] & 255) << 16 | (b[p + 3] & 255) << 24;
	}

	private static void put(ByteArrayOutputStream o, int v, int n) {
		for (; n > 0; n--) {
			o.write(v);
			v >>= 8;
		}
	}

	static TextEditor getEditor(FileCopier c) {
		return c.editor;
	}

	static List getList(FileCopier c) {
		return c.list;
	}

	static int getEditIndex(FileCopier c) {
		return c.editIndex;
	}

	static Vector getItems(FileCopier c) {
		return c.items;
	}

	static Display getDisplay(FileCopier c) {
		return c.display;
	}

	/** A new updater for the list; the copier keeps it to stop it later. */
	static Runnable getTitleUpdater(FileCopier c) {
		c.titleUpdater = new ListTitleUpdater(c.list, c.items);
		return c.titleUpdater;
	}

	static long[] counts(FileCopier c) {
		return c.counts;
	}

	static Gauge gauge(FileCopier c) {
		return c.gauge;
	}

	/** Stops the progress timer and the title updater and lets the archive's data go. */
	static void finish(FileCopier c) {
		if (c.timer != null) {
			c.timer.cancel();
		}
		if (c.titleUpdater != null) {
			c.titleUpdater.stopped = true;
		}
		c.data = null;
	}

	static Displayable returnScreen(FileCopier c) {
		return c.returnScreen;
	}
}
