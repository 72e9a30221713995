/*
 * Lets the user walk the phone's file system, open a .class file, list the strings its constant
 * pool references through String entries, edit them, and write the class back with the new text.
 * The constructor picks one of three file APIs by probing class names, and the file helpers switch
 * on that choice, so paths and URLs are built the same way throughout. Opening a class first
 * copies it to a .bak file and parses the copy. constStrings then holds each Utf8 entry by pool
 * index, and stringIndices maps list rows to those indices. Saving rebuilds the original from the
 * .bak, so a load must come before any edit or save; the .bak is kept or deleted when the class is
 * closed. All user actions arrive in commandAction, which dispatches on the screen shown and the
 * command's priority.
 */
import com.siemens.mp.io.File;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Acts as the listener for every screen it attaches commands to. commandAction tells commands
 * apart only by their source screen and their priority, so labels and command types do not affect
 * the dispatch.
 */
public class Midlet extends MIDlet implements CommandListener {
    /**
     * Help pages, shown one per form by showHelp. helpIndex selects the page, and "Далее" steps
     * through them with wrap-around, so the order of the array is the reading order.
     */
    private static String[] helpTexts = {
        "ClassTranslator - программа на ВСЕ ТЕЛЕФОНЫ, поддерживающие технологию Java и файловую систему, для перевода некоторых Java-приложений.",
        
        "FAQ (часто задаваемые вопросы).\n - Как перевести приложение?\n"
            + "Распаковуем переводимое приложение (Jar файл) любым Zip-разархиватором в отдельную папку, в итоге получается папка с разнымы файлами.",
        
        "Есть мидлеты, которые хранят тексты в отдельном текстовом или bin файле. Такие мидлеты переводятся обыкновенным изменением этого текстового файла любым текстовым редактором."
            + " Но есть мидлеты, которые хранят свои строки в классах : именно для таких мидлетов и предназначена эта прожка.",

        "Програмка работает только с классами. Тогда этой програмой неважно в каком порядке открывать классы"
            + " (но желательно по очереди, чтобы случайно не пропустить нужного класса).",

        "Если в классе ничего нет - закрываем его, проверяем следующий. Если вы проверили все классы и ничего не нашли - попробуйте " +
            "поищите классы в подпапках. Если все же нет результата - значит строки хранятся отдельно и надо искать другие способа перевода. " +
            "То есть данная программа вам не поможет.",

        "Если вы все же нашли текст: правим/переводим его, сохраняем. Помните! Не изменяйте строки с различными символами и концепциями (например, \".dat\", \"/icon.png\", \"file:///\" и т. д.)! Это может призвести к нарушению стабильной работы переводимого вами класса, а значит и мидлета, которому этот класс принадлежит!",
        
        "Эта програмка понадобится ТОЛЬКО ДЛЯ ПЕРЕВОДА, не старайтесь ей менять софты и т. д. - ничего не получится. После всех операций перевода нужно запаковать в Zip любым Zip архиватором все ранее распакованые файлы вместо с классами и переименовать в Jar, после чего можно запустить мидлет и любоваться результатом.",
        
        " - Переведенный мидлет оказывается работать!\nСудя по всему вы зацепили какую-то концепцию типа \".dat\", \"/icon.png\", \"file:///\" и т. д.",
        " - Почему переведенный текст вылазит из экрана?\nПотому что после того, как вы исправили UTF-8 строку, она выходит за рамки дисплея, так как переводимый мидлет не расчитывает на длинные строки",
        
        "Дополнительная on-line информация на форуме: http://forum.s-c.ru/viewtopic.php?t=208531. Там вы можете увидеть обсуждение данной программы, задать свои вопросы и получить ответы.",
        
        "ВНИМАНИЕ! Я не отвечаю за любой ущерб, нанесенный этой програмкой вашему телефону (хотя я сомневаюсь, что такое возможно). Удачного пользования :)"
    };

    /**
     * Scratch space shared by loadClassStrings and saveClassStrings for fixed-size constant-pool
     * fields. The widest fixed read is 8 bytes, so 16 is enough. Both callers run only from the
     * synchronized commandAction, so their uses of the buffer do not overlap.
     */
    private static byte[] buffer = new byte[16];

    /**
     * Each confirmation screen carries "Да" at priority 1 and "Нет" at priority 2; commandAction
     * reads only the priority to tell them apart.
     */
    private Screen saveConfirm, exitConfirm, cancelConfirm;
    private TextBox editBox;
    private List fileList;
    private List classList;
    private Form helpForm;
    private Form errorForm;
    /**
     * Page of helpTexts currently shown. It is reset to 0 each time help is opened from the file
     * list.
     */
    private int helpIndex;

    // 0 - без поддержки открытия файлов
    // 1 - javax.microedition.io.file
    // 2 - com.siemens.mp.io.file
    // 3 - com.siemens.mp.io.File
    private int fileApi;

    // Запоминает выбранные строки списка при входе в папки,
    // чтобы восстановить выбор при возврате вверх
    private int[] selectionStack;
    // Глубина selectionStack
    private int stackDepth;

    // Текущий номер редактируемой строки
    private int editIndex;
    // Файл, с которым сейчас работаем
    private String currentFile;
    // Текущая папка
    private String currentPath;
    // Индексы строк в пуле констант для каждой строки списка
    private int[] stringIndices;
    // Строки из класса
    private String[] constStrings;

    /**
     * Number of accepted edits since the last load or successful save. Only zero versus non-zero
     * matters: it decides whether closing the class asks about discarding changes first.
     */
    private int changeCount;

    public Midlet() {
        String profiles = System.getProperty("microedition.profiles");
        // Adding commands to an Alert needs MIDP 2.0. When the profile string is missing or ends
        // in "1.0", as in "MIDP-1.0", plain Forms with the same text are used instead.
        if ((profiles != null) && (!profiles.endsWith("1.0"))) {
            saveConfirm = new Alert("Подтвердите", "Оставить запасной файл?", null, AlertType.CONFIRMATION);
            exitConfirm = new Alert("Подтвердите", "Выйти без сохранения?" , null, AlertType.CONFIRMATION);
            cancelConfirm = new Alert("Подтвердите", "Отменить ввод?"      , null, AlertType.CONFIRMATION);
        } else {
            saveConfirm = new Form("Подтвердите");
            ((Form) saveConfirm).append("Оставить запасной файл?");
            exitConfirm = new Form("Подтвердите");
            ((Form) exitConfirm).append("Выйти без сохранения?");
            cancelConfirm = new Form("Подтвердите");
            ((Form) cancelConfirm).append("Отменить ввод?");
        }
        // The first help page is shown until "Далее" advances it.
        helpIndex = 0;

        // commandAction treats priority 1 as yes and priority 2 as no on all three confirmation
        // screens.
        saveConfirm.addCommand(new Command("Да", Command.SCREEN, 1));
        saveConfirm.addCommand(new Command("Нет", Command.SCREEN, 2));
        saveConfirm.setCommandListener(this);

        exitConfirm.addCommand(new Command("Да", Command.SCREEN, 1));
        exitConfirm.addCommand(new Command("Нет", Command.SCREEN, 2));
        exitConfirm.setCommandListener(this);

        cancelConfirm.addCommand(new Command("Да", Command.SCREEN, 1));
        cancelConfirm.addCommand(new Command("Нет", Command.SCREEN, 2));
        cancelConfirm.setCommandListener(this);

        // 512 characters encode to at most 1536 bytes of modified UTF-8, well inside the
        // 65535-byte limit writeUTF enforces on save. A longer string raises the limit to its own
        // length while it is edited.
        editBox = new TextBox("Editing", "",512, TextField.ANY);
        // Priority 1 accepts the typed text and priority 2 cancels; the editBox branch of
        // commandAction depends on these numbers.
        editBox.addCommand(new Command("Задать", Command.SCREEN, 1));
        editBox.addCommand(new Command("Отмена", Command.SCREEN, 2));
        editBox.setCommandListener(this);

        // Probes the APIs in a fixed order and keeps the first one found: the standard
        // FileConnection, then the Siemens FileConnection, then the Siemens File class. Throwable
        // is caught because a missing class may surface as an Error rather than an exception.
        fileApi = 0;
        try {
            Class.forName("javax.microedition.io.file.FileConnection");
            fileApi = 1;
        } catch (Throwable e) {
            try {
                Class.forName("com.siemens.mp.io.file.FileConnection");
                fileApi = 2;
            } catch (Throwable e2) {
                try {
                    Class.forName("com.siemens.mp.io.File");
                    fileApi = 3;
                } catch (Throwable e3) {
                    // With no usable API, an error form is shown straight from the constructor.
                    // startApp then sees errorForm set and builds no list, and any command on this
                    // form exits.
                    errorForm = new Form("Ошибка");
                    errorForm.append("Неизвестная файловая система!" + "\n");
                    errorForm.addCommand(new Command("Выход", Command.SCREEN, 1));
                    errorForm.setCommandListener(this);
                    Display.getDisplay(this).setCurrent(errorForm);
                }
            }
        }

        // Each entry into a folder pushes the selected row, and each "Вверх" pops it. This allows
        // up to 256 nested levels.
        selectionStack = new int[256];
        stackDepth = 0;
    }

    public void startApp() {
        // With no file API the error form stays on the display and there is no list to build.
        if (errorForm != null) {
            return;
        }
        // The browser starts at the list of roots; an empty path means "show roots" to refreshList
        // and to the up handler.
        currentPath = "";
        refreshList();
        Display.getDisplay(this).setCurrent(fileList);
    }

    public void pauseApp() {
        // Reports the paused state at once; nothing is released or saved here.
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        // Also the exit path used by commandAction, through both "Выход" on the root list and the
        // error form.
        notifyDestroyed();
    }

    /**
     * Rebuilds fileList for currentPath. The path is either empty (roots) or a folder ending in
     * "/", such as "e:/Other/", so entry names can be appended to it directly. Clearing fileList
     * first lets any failure below fall through to an empty list.
     */
    private void refreshList() {
        fileList = null;

        switch (fileApi) {
            case 1: // javax.microedition.io.file
                if (currentPath.length() > 0) {
                    try {
                        javax.microedition.io.file.FileConnection fc =
                        (javax.microedition.io.file.FileConnection) Connector.open("file:///" + currentPath);
                        try {
                            // Entries are gathered into a Vector, then copied into an array of the
                            // real count.
                            Vector elements = new Vector();
                            for (Enumeration e = fc.list(); e.hasMoreElements(); ) {
                                elements.addElement(e.nextElement());
                            }
                            String[] goodElements = new String[elements.size()];
                            elements.copyInto(goodElements);
                            fileList = new List("Выберите *.class", List.IMPLICIT,
                                                goodElements, null);
                        } catch (IOException ioe) {
                        }
                        // Closed after both a successful and a failed listing, since the inner
                        // catch only swallows listing errors.
                        fc.close();
                    } catch (IOException e) {
                    }
                } else {
                    // Это корневой каталог
                    String[] elements = new String[256];
                    // Counts the roots found; only the first i slots of the oversized array are
                    // copied into the list.
                    int i = 0;
                    for (Enumeration e = javax.microedition.io.file.FileSystemRegistry.listRoots(); e.hasMoreElements(); ) {
                        elements[i++] = (String) e.nextElement();
                    }
                    String[] goodElements = new String[i];
                    System.arraycopy(elements, 0, goodElements, 0, i);
                    // Root names such as "e:/" end in ":/". isDirectory2 and exists2 recognise
                    // that form without touching the file system.
                    fileList = new List("Выберите *.class", List.IMPLICIT,
                                        goodElements, null);
                }
                break;
            case 2: // com.siemens.mp.io.file
                if (currentPath.length() > 0) {
                    try {
                        com.siemens.mp.io.file.FileConnection fc =
                        (com.siemens.mp.io.file.FileConnection) Connector.open("file:///" + currentPath);
                        try {
                            // Same listing as the standard API above, through the Siemens
                            // FileConnection classes.
                            Vector elements = new Vector();
                            for (Enumeration e = fc.list(); e.hasMoreElements(); ) {
                                elements.addElement(e.nextElement());
                            }
                            String[] goodElements = new String[elements.size()];
                            elements.copyInto(goodElements);
                            fileList = new List("Выберите *.class", List.IMPLICIT,
                                                goodElements, null);
                        } catch (IOException ioe) {
                        }
                        fc.close();
                    } catch (IOException e) {
                    }
                } else {
                    // Это корневой каталог
                    String[] elements = new String[256];
                    int i = 0;
                    // Roots come from the Siemens registry; they are handled exactly like the
                    // standard roots above.
                    for (Enumeration e = com.siemens.mp.io.file.FileSystemRegistry.listRoots(); e.hasMoreElements(); ) {
                        elements[i++] = (String) e.nextElement();
                    }
                    String[] goodElements = new String[i];
                    System.arraycopy(elements, 0, goodElements, 0, i);
                    fileList = new List("Выберите *.class", List.IMPLICIT,
                                        goodElements, null);
                }
                break;
            case 3: // com.siemens.mp.io.File
                if (currentPath.length() > 0) {
                    try {
                        // This API takes the path without a URL scheme and returns bare names.
                        String[] elements = File.list(currentPath);
                        for (int i = 0; i < elements.length; i++) {
                            // Folders get a trailing "/" here by hand, so paths compose the same
                            // way as with the FileConnection APIs: "a:/" + "java/" gives
                            // "a:/java/".
                            if (File.isDirectory(currentPath + elements[i])) {
                                elements[i] = elements[i] + "/";
                            }
                        }
                        fileList = new List("Выберите *.class", List.IMPLICIT,
                               elements, null);
                    } catch (IOException e) {
                    }
                } else {
                    // Это корневой каталог
                    fileList = new List("Выберите *.class", List.IMPLICIT);
                    fileList.append("a:/", null);
                    fileList.append("b:/", null);
                }
                break;
            default:
                break;
        }

        // A folder that could not be listed shows as empty, so that "Вверх" still leads back.
        if (fileList == null) {
            // A folder that could not be opened still gets a list, so "Вверх" and "Помощь" remain
            // reachable.
            fileList = new List("Выберите *.class", List.IMPLICIT);
        }
        // "Вверх" and "Выход" share priority 1. commandAction picks between them by checking
        // whether currentPath is empty, not by label.
        if (currentPath.length() > 0) {
            fileList.addCommand(new Command("Вверх", Command.BACK, 1));
        } else {
            fileList.addCommand(new Command("Выход", Command.BACK, 1));
        }
        // Priorities 2 and 3 select help and the about box. Row selection arrives as
        // List.SELECT_COMMAND, which has priority 0.
        fileList.addCommand(new Command("Помощь", Command.SCREEN, 2));
        fileList.addCommand(new Command("О проге", Command.SCREEN, 3));
        fileList.setCommandListener(this);
    }

    /**
     * Returns false whenever the path cannot be opened or queried, so an unreadable entry is
     * treated as a file, not a folder.
     */
    private boolean isDirectory2(String filename) {
        // Roots such as "e:/" are reported as folders without any I/O.
        if (filename.endsWith(":/")) {
            return true;
        }
        boolean isDir = false;
        switch (fileApi) {
            case 1:
                try {
                    javax.microedition.io.file.FileConnection fc =
                    (javax.microedition.io.file.FileConnection) Connector.open("file:///" + filename);
                    // The connection is opened only to ask this one question and is closed
                    // straight after.
                    isDir = fc.isDirectory();
                    fc.close();
                } catch (IOException e) {
                }
                break;
            case 2:
                try {
                    com.siemens.mp.io.file.FileConnection fc =
                    (com.siemens.mp.io.file.FileConnection) Connector.open("file:///" + filename);
                    isDir = fc.isDirectory();
                    fc.close();
                } catch (IOException e) {
                }
                break;
            case 3:
                try {
                    isDir = File.isDirectory(filename);
                } catch (IOException e) {
                }
        }
        return isDir;
    }

    /**
     * Returns false on any I/O error. copyFile uses it to decide whether the target must be
     * deleted before it is recreated.
     */
    private boolean exists2(String filename) {
        if (filename.endsWith(":/")) {
            return true;
        }
        boolean isExists = false;
        switch (fileApi) {
            case 1:
                try {
                    javax.microedition.io.file.FileConnection fc =
                    (javax.microedition.io.file.FileConnection) Connector.open("file:///" + filename);
                    isExists = fc.exists();
                    fc.close();
                } catch (IOException e) {
                }
                break;
            case 2:
                try {
                    com.siemens.mp.io.file.FileConnection fc =
                    (com.siemens.mp.io.file.FileConnection) Connector.open("file:///" + filename);
                    isExists = fc.exists();
                    fc.close();
                } catch (IOException e) {
                }
                break;
            case 3:
                // This API reports existence as an int; only the value 1 is taken as existing.
                isExists = File.exists(filename) == 1;
                break;
        }
        return isExists;
    }

    /**
     * Returns 0 when the size cannot be read. Callers then copy whatever available() reports
     * instead, as the copy loops use the larger of the two.
     */
    private int fileSize2(String filename) {
        int fSize = 0;
        switch (fileApi) {
            case 1:
                try {
                    javax.microedition.io.file.FileConnection fc =
                    (javax.microedition.io.file.FileConnection) Connector.open("file:///" + filename);
                    // The long size is narrowed to int; class files are expected to be far below 2
                    // GB.
                    fSize = (int) fc.fileSize();
                    fc.close();
                } catch (IOException e) {
                }
                break;
            case 2:
                try {
                    com.siemens.mp.io.file.FileConnection fc =
                    (com.siemens.mp.io.file.FileConnection) Connector.open("file:///" + filename);
                    fSize = (int) fc.fileSize();
                    fc.close();
                } catch (IOException e) {
                }
                break;
            case 3:
                try {
                    // Under this API the size is read through an open handle, which is closed
                    // again before returning.
                    File ericFile = new File();
                    int handle = ericFile.open(filename);
                    fSize = ericFile.length(handle);
                    ericFile.close(handle);
                } catch (IOException e) {
                }
                break;
        }
        return fSize;
    }

    /**
     * Errors are swallowed, so a failed create shows up only when the later write connection
     * fails.
     */
    private void createFile(String filename) {
        switch (fileApi) {
            case 1:
                try {
                    javax.microedition.io.file.FileConnection fc =
                    (javax.microedition.io.file.FileConnection) Connector.open("file:///" + filename);
                    fc.create();
                    fc.close();
                } catch (IOException e) {
                }
                break;
            case 2:
                try {
                    com.siemens.mp.io.file.FileConnection fc =
                    (com.siemens.mp.io.file.FileConnection) Connector.open("file:///" + filename);
                    fc.create();
                    fc.close();
                } catch (IOException e) {
                }
                break;
            case 3:
                try {
                    // No separate create call is made on this API; the file is opened by handle
                    // and closed again.
                    File ericFile = new File();
                    int handle = ericFile.open(filename);
                    ericFile.close(handle);
                } catch (IOException e) {
                }
                break;
        }
    }

    /**
     * Errors are swallowed, including a missing file. That makes it harmless to call on a .bak
     * that does not exist yet, as loadClassStrings does.
     */
    private void deleteFile(String filename) {
        switch (fileApi) {
            case 1:
                try {
                    javax.microedition.io.file.FileConnection fc =
                    (javax.microedition.io.file.FileConnection) Connector.open("file:///" + filename);
                    fc.delete();
                    fc.close();
                } catch (IOException e) {
                }
                break;
            case 2:
                try {
                    com.siemens.mp.io.file.FileConnection fc =
                    (com.siemens.mp.io.file.FileConnection) Connector.open("file:///" + filename);
                    fc.delete();
                    fc.close();
                } catch (IOException e) {
                }
                break;
            case 3:
                try {
                    File.delete(filename);
                } catch (IOException e) {
                }
                break;
        }
    }

    // Копирует файл src в dest, заменяя dest
    private void copyFile(String src, String dest) throws IOException {
        // The connections and streams are kept outside the try blocks so the catch handlers can
        // close whatever was opened before a failure.
        StreamConnection conn = null;
        StreamConnection destConn = null;
        DataInputStream souStream = null;
        DataOutputStream destStream = null;

        // Deleting and then recreating the target means the WRITE connection starts from an empty
        // file, so no old bytes remain past the new end.
        if (exists2(dest)) {
            deleteFile(dest);
        }
        createFile(dest);

        try {
            // Expected length of the source; it is 0 if the size query failed.
            int size = fileSize2(src);

            conn = (StreamConnection)
                   Connector.open((fileApi == 3 ? "file://" : "file:///") + src,
                                  Connector.READ);
            destConn = (StreamConnection)
                   Connector.open((fileApi == 3 ? "file://" : "file:///") + dest,
                                  Connector.WRITE);

            try {
                souStream = conn.openDataInputStream();
                destStream = destConn.openDataOutputStream();

                int copySize = 2048;

                byte[] bt = new byte[copySize];
                // The copy length is the larger of available() and the file size, since
                // available() may report less than the whole file. For example, with a size of
                // 5000 and available() of 0, the chunks are 2048, 2048 and 904; a source shorter
                // than this makes readFully throw.
                int available = souStream.available();
                if(size > available) {
                    available = size;
                }
                while(available > 0) {
                    int size2 = Math.min(copySize, available);
                    souStream.readFully(bt, 0, size2);
                    destStream.write(bt, 0, size2);
                    available -= size2;
                }
                souStream.close();
                destStream.close();
            } catch (IOException e) {
                try {
                    if(souStream != null) {
                        souStream.close();
                    }
                    if(destStream != null) {
                        destStream.close();
                    }
                } catch (IOException e2) {
                }
                // The streams are closed and the error is passed on, so the outer handler can also
                // close the connections.
                throw e;
            }
            // The connections are closed only after both streams are closed above.
            conn.close();
            destConn.close();
        } catch (IOException e) {
            try {
                if(conn != null) {
                    conn.close();
                }
                if(destConn != null) {
                    destConn.close();
                }
            } catch (IOException e2) {
            }
            // A backup that could not be copied whole must not be read as the class.
            throw e;
        }
    }

    /**
     * Читаем класс, присваиваем все строки листу
     *
     */
    private void loadClassStrings() {
        // Progress while reading is written into fileList's title.
        fileList.setTitle("Читаем... ");

        // A fresh list for each opened class. "Сохран" at priority 1 and "Закрыть" at priority 2
        // select save and close in commandAction.
        classList = new List("", List.IMPLICIT);
        classList.addCommand(new Command("Сохран", Command.SCREEN, 1));
        classList.addCommand(new Command("Закрыть", Command.SCREEN, 2));
        classList.setCommandListener(this);
        Display.getDisplay(this).setCurrent(classList);

        // The class is parsed from a copy, and saveClassStrings later reads that same copy to
        // rebuild the original, so the .bak must exist before any save.
        String bakFile = currentFile + ".bak";
        deleteFile(bakFile);

        DataInputStream dataInputStream = null;
        StreamConnection sc = null;
        try {
            copyFile(currentFile, bakFile);
            sc = (StreamConnection) Connector.open((fileApi == 3 ? "file://" : "file:///") + currentFile + ".bak");
            dataInputStream = sc.openDataInputStream();

            // Skips the class-file header: the 4-byte magic number, then the 2-byte minor and
            // 2-byte major versions.
            dataInputStream.readFully(buffer, 0, 8);
            // The 2-byte big-endian constant_pool_count, which is one more than the number of
            // usable pool slots.
            dataInputStream.readFully(buffer, 0, 2);
            int count = (((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff));

            // Indexed by pool slot. Slot 0 is unused, and non-Utf8 slots stay null.
            constStrings = new String[count];

            // There are at most count - 1 String entries, so count slots are enough before
            // trimming.
            int[] indices = new int[count];
            int currentIndex = 0;

            // i is the pool slot index, starting at 1 as the class-file format requires. Each tag
            // decides how many body bytes to skip.
            for (int i = 1; i < count; i++) {
                // Updates the progress title every 16 slots, at i = 15, 31, 47 and so on; for
                // example, i = 31 with count = 200 shows 15%.
                if((i & 15) == 15) {
                    fileList.setTitle("Читаем... " + (i * 100 / count) + "%");
                }

                dataInputStream.readFully(buffer, 0, 1);
                switch (buffer[0] & 0xff) {
                    case 1:
                        // A Utf8 entry uses the same 2-byte length plus modified UTF-8 layout that
                        // readUTF reads, so it decodes the entry directly.
                        constStrings[i] = dataInputStream.readUTF();
                        break;
                    case 3:
                        dataInputStream.readFully(buffer, 0, 4);
                        break;
                    case 4:
                        dataInputStream.readFully(buffer, 0, 4);
                        break;
                    // Long and Double entries occupy two pool slots, so i skips the next index
                    // after their 8 bytes.
                    case 5:
                        dataInputStream.readFully(buffer, 0, 8);
                        i++;
                        break;
                    case 6:
                        dataInputStream.readFully(buffer, 0, 8);
                        i++;
                        break;
                    case 7:
                        dataInputStream.readFully(buffer, 0, 2);
                        break;
                    case 8:
                        // Строковая константа ссылается на UTF-8 строку пула
                        dataInputStream.readFully(buffer, 0, 2);
                        // Records the Utf8 slot this String entry points to; bytes 0x01 0x2C give
                        // slot 300. The list shows String entries in pool order. Two entries
                        // pointing at the same slot share one constStrings element, so editing
                        // either changes both.
                        indices[currentIndex++] = ((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff);
                        break;
                    case 9:
                        dataInputStream.readFully(buffer, 0, 4);
                        break;
                    case 10:
                        dataInputStream.readFully(buffer, 0, 4);
                        break;
                    case 11:
                        dataInputStream.readFully(buffer, 0, 4);
                        break;
                    case 12:
                        dataInputStream.readFully(buffer, 0, 4);
                        break;
                }
            }
            // Trims the recorded indices to the real number of String entries; this array now
            // defines the rows of classList.
            stringIndices = new int[currentIndex];
            System.arraycopy(indices, 0, stringIndices, 0, currentIndex);
            dataInputStream.close();
            dataInputStream = null;
        } catch (IOException e) {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                if (sc != null) {
                    sc.close();
                }
            } catch (IOException e2) {
            }
            // On a copy or read error the alert returns to the file list and classList is left
            // empty.
            Display.getDisplay(this).setCurrent(new Alert("Ошибка", e.toString(), null, AlertType.ERROR), fileList);
            return;
        }

        // Row r shows constStrings[stringIndices[r]]. Every Utf8 slot has been read by this point,
        // so forward references within the pool resolve. The edit and save paths rely on this
        // row-to-slot mapping.
        for (int i = 0, l = stringIndices.length; i < l; i++) {
            classList.append(constStrings[stringIndices[i]], null);
        }
        classList.setTitle("Строки класса");

        // The input stream was closed after parsing; only the connection is left to release.
        try {
            sc.close();
            sc = null;
        } catch (IOException e) {
        }

        // A freshly loaded class has no unsaved edits.
        changeCount = 0;
    }

    /**
     * save and rename file
     */
    private void saveClassStrings() {
        // Rewrites currentFile from the .bak copy, replacing Utf8 entries with the strings held in
        // constStrings and copying all other bytes unchanged.
        classList.setTitle("Запись...");
        StreamConnection sc = null;
        int realClassSize = 0;
        int originalFileSize = 0;
        DataInputStream dataInputStream = null;
        DataOutputStream dataOutputStream = null;
        StreamConnection sc2 = null;

        // The size of the backup is needed later to work out how many bytes follow the constant
        // pool.
        originalFileSize = fileSize2(currentFile + ".bak");

        // The original is emptied and rebuilt. The .bak is left in place, so a failed save still
        // has the untouched copy.
        deleteFile(currentFile);
        createFile(currentFile);

        try {
            int i;
            sc2 = (StreamConnection) Connector.open((fileApi == 3 ? "file://" : "file:///") + currentFile + ".bak", Connector.READ);
            sc = (StreamConnection) Connector.open((fileApi == 3 ? "file://" : "file:///") + currentFile, Connector.WRITE);
            dataInputStream = sc2.openDataInputStream();
            dataOutputStream = sc.openDataOutputStream();
            // The header and the pool count pass through unchanged.
            dataInputStream.readFully(buffer, 0, 8);
            dataOutputStream.write(buffer, 0, 8);
            dataInputStream.readFully(buffer, 0, 2);
            dataOutputStream.write(buffer, 0, 2);

            int count = ((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff);
            // realClassSize counts bytes consumed from the .bak, not bytes written. It starts at
            // 10 header bytes plus one tag byte per slot (count - 1), which gives count + 9. Long
            // and Double add 7 rather than 8, which accounts for their second slot having no tag.
            // For example, count = 3 holding one Long gives 19 both in the file and in this sum.
            realClassSize += count + 9;

            for (i = 1; i < count; i++) {
                if((i & 15) == 15) {
                    classList.setTitle("Запись..." + (i * 100 / count) + "%");
                }

                dataInputStream.readFully(buffer, 0, 1);
                dataOutputStream.write(buffer, 0, 1);
                switch (buffer[0] & 0xff) {
                    case 1:
                        // After a completed load, every Utf8 slot holds a string, so this branch
                        // rewrites it from memory even if it was not edited. The old bytes are
                        // read only to move past them.
                        if (constStrings[i] != null) {
                            // writeUTF writes a new 2-byte length, so the entry may grow or
                            // shrink. The rest of the file is copied by byte count, not by offset,
                            // and text over 65535 encoded bytes raises an IOException that ends up
                            // in the alert below.
                            dataOutputStream.writeUTF(constStrings[i]);
                            dataInputStream.readFully(buffer, 0, 2);
                            int size = ((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff);
                            byte[] buff = new byte[size];
                            dataInputStream.readFully(buff);
                            // Counts the original entry's length, because realClassSize tracks
                            // input consumed, not output written.
                            realClassSize += buff.length + 2;
                            break;
                        }
                        // A Utf8 slot with no string in memory is copied byte for byte.
                        dataInputStream.readFully(buffer, 0, 2);
                        int size = ((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff);
                        byte[] buff = new byte[size];
                        dataInputStream.readFully(buff);
                        dataOutputStream.write(buff);
                        realClassSize += buff.length + 2;
                        break;
                    case 3:
                        dataInputStream.readFully(buffer, 0, 4);
                        dataOutputStream.write(buffer, 0, 4);
                        realClassSize += 4;
                        break;
                    case 4:
                        dataInputStream.readFully(buffer, 0, 4);
                        dataOutputStream.write(buffer, 0, 4);
                        realClassSize += 4;
                        break;
                    case 5:
                        dataInputStream.readFully(buffer, 0, 8);
                        dataOutputStream.write(buffer, 0, 8);
                        // The second slot of a Long takes no tag byte, matching the skip in
                        // loadClassStrings.
                        i++;
                        realClassSize += 7;
                        break;
                    case 6:
                        dataInputStream.readFully(buffer, 0, 8);
                        dataOutputStream.write(buffer, 0, 8);
                        i++;
                        realClassSize += 7;
                        break;
                    case 7:
                        dataInputStream.readFully(buffer, 0, 2);
                        dataOutputStream.write(buffer, 0, 2);
                        realClassSize += 2;
                        break;
                    case 8:
                        dataInputStream.readFully(buffer, 0, 2);
                        dataOutputStream.write(buffer, 0, 2);
                        realClassSize += 2;
                        break;
                    case 9:
                        dataInputStream.readFully(buffer, 0, 4);
                        dataOutputStream.write(buffer, 0, 4);
                        realClassSize += 4;
                        break;
                    case 10:
                        dataInputStream.readFully(buffer, 0, 4);
                        dataOutputStream.write(buffer, 0, 4);
                        realClassSize += 4;
                        break;
                    case 11:
                        dataInputStream.readFully(buffer, 0, 4);
                        dataOutputStream.write(buffer, 0, 4);
                        realClassSize += 4;
                        break;
                    case 12:
                        dataInputStream.readFully(buffer, 0, 4);
                        dataOutputStream.write(buffer, 0, 4);
                        realClassSize += 4;
                        break;
                }
            }
            // The rest of the class (access flags, fields, methods, attributes) refers to the pool
            // by index, so it is copied byte for byte.
            classList.setTitle("Перепись...");
            // originalFileSize now holds the number of bytes after the constant pool in the
            // backup.
            originalFileSize -= realClassSize;

            int copySize = 2048;
            byte[] bt = new byte[copySize];
            // As in copyFile, the larger of available() and the computed remainder is copied in
            // 2048-byte chunks.
            int available = dataInputStream.available();
            if(originalFileSize > available) {
                available = originalFileSize;
            }
            while(available > 0) {
                int size2 = Math.min(copySize, available);
                dataInputStream.readFully(bt, 0, size2);
                dataOutputStream.write(bt, 0, size2);
                available -= size2;
            }

            dataOutputStream.close();
            dataInputStream.close();
            sc.close();
            sc2.close();
            // Only a save that got this far counts; after a failed one Закрыть still warns.
            changeCount = 0;
        } catch (IOException e) {
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                } catch (IOException e2) {
                }
            }
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e2) {
                }
            }
            if (sc != null) {
                try {
                    sc.close();
                } catch (IOException e2) {
                }
            }
            if (sc2 != null) {
                try {
                    sc2.close();
                } catch (IOException e2) {
                }
            }

            // The error alert returns to classList, so the strings in memory can be saved again.
            Display.getDisplay(this).setCurrent(new Alert("Ошибка", e.toString(), null, AlertType.ERROR), classList);
        }

        // Reached after both success and failure; it clears the "Запись..." progress text from the
        // title.
        classList.setTitle("Строки класса");
    }

    private void showHelp() {
        // A new form is built for each page, so the old page is not appended to.
        helpForm = new Form("Помощь");
        helpForm.addCommand(new Command("Закрыть", Command.SCREEN, 1));
        helpForm.addCommand(new Command("Далее", Command.SCREEN, 2));
        helpForm.setCommandListener(this);
        helpForm.append(helpTexts[helpIndex]);
        Display.getDisplay(this).setCurrent(helpForm);
    }

    /**
     * Dispatch is by the screen the command came from, then by priority. On every list screen,
     * priority 0 is List.SELECT_COMMAND.
     */
    public synchronized void commandAction(Command c, Displayable d) {
        if (d == fileList) {
            switch (c.getPriority()) {
                case 0:
                    // Entry names for folders end with "/", so this forms the next path directly:
                    // "e:/" + "Other/" gives "e:/Other/".
                    currentFile = currentPath + fileList.getString(fileList.getSelectedIndex());
                    if (isDirectory2(currentFile)) {
                        // Saves the chosen row so that "Вверх" can reselect it in this list.
                        selectionStack[stackDepth++] = fileList.getSelectedIndex();
                        currentPath = currentFile;
                        refreshList();
                        Display.getDisplay(this).setCurrent(fileList);
                    } else {
                        // Only names ending in .class, in any letter case, are opened; other files
                        // are ignored.
                        if (currentFile.toLowerCase().endsWith(".class")) {
                            loadClassStrings();
                        }
                    }
                    break;

                case 1:
                    if (currentPath.length() > 0) {
                        // A root like "e:/" goes back to the root list.
                        if (currentPath.endsWith(":/")) {
                            currentPath = "";
                        } else {
                            // Searches from length - 2 to skip the trailing slash. For
                            // "e:/Other/Java/", the slash at 8 is found and the path becomes
                            // "e:/Other/".
                            int ln = currentPath.lastIndexOf('/', currentPath.length() - 2);
                            currentPath = currentPath.substring(0, ln + 1);
                        }
                        refreshList();
                        try {
                            // Если папка была пустая
                            fileList.setSelectedIndex(selectionStack[stackDepth - 1], true);
                        } catch (Exception e) {
                        }
                        // Pops the level that was pushed when the folder was entered.
                        selectionStack[--stackDepth] = 0;
                        Display.getDisplay(this).setCurrent(fileList);
                    } else {
                        destroyApp(false);
                    }
                    break;

                case 2:
                    helpIndex = 0;
                    showHelp();
                    break;
                case 3:
                    // The about alert returns to fileList when dismissed.
                    Display.getDisplay(this).setCurrent(new Alert("О проге", "ClassTranslator v1.2\n(c) Mobile Coder" +
                                                              "\nПоддержка:\nZ000000000000\nR000000000000\nU000000000000", null, AlertType.INFO), fileList);
                    break;
            }
        } else if (d == classList) {
            switch (c.getPriority()) {
                case 0:
                    // An empty list has no selection (-1), so there is nothing to edit.
                    if ((editIndex = classList.getSelectedIndex()) < 0) {
                        return;
                    }
                    // The box limit is raised to the string's length when it exceeds 512, so that
                    // setString below does not reject a longer string.
                    editBox.setMaxSize(Math.max(512, constStrings[stringIndices[editIndex]].length()));
                    editBox.setString(constStrings[stringIndices[editIndex]]);
                    Display.getDisplay(this).setCurrent(editBox);
                    break;
                case 1:
                    saveClassStrings();
                    break;

                case 2:
                    // With no unsaved edits, closing goes straight to the backup question;
                    // otherwise the user is first asked to leave without saving.
                    if (changeCount == 0) {
                        Display.getDisplay(this).setCurrent(saveConfirm);
                    } else {
                        Display.getDisplay(this).setCurrent(exitConfirm);
                    }
                    break;
            }
        }
        if (d == editBox) {
            switch (c.getPriority()) {
                case 1:
                    String str = editBox.getString();
                    // Only changed text counts. The list row and the constStrings slot are updated
                    // together, which keeps the save path and the display in step.
                    if (!str.equals(constStrings[stringIndices[editIndex]])) {
                        classList.set(classList.getSelectedIndex(),
                                      constStrings[stringIndices[editIndex]] = editBox.getString(), null);
                        // Each accepted edit adds one, even on the same row twice; only a non-zero
                        // value matters.
                        changeCount++;
                    }
                    Display.getDisplay(this).setCurrent(classList);
                    break;
                case 2:
                    // Cancelling unchanged text returns at once; changed text asks first.
                    str = editBox.getString();
                    if (str.equals(constStrings[stringIndices[editIndex]])) {
                        Display.getDisplay(this).setCurrent(classList);
                    } else {
                        Display.getDisplay(this).setCurrent(cancelConfirm);
                    }
                    break;
            }
        }
        if (d == cancelConfirm) {
            switch (c.getPriority()) {
                // "Да" discards the typed text. "Нет" returns to editBox with that text still in
                // it.
                case 1:
                    Display.getDisplay(this).setCurrent(classList);
                    break;
                case 2:
                    Display.getDisplay(this).setCurrent(editBox);
                    break;
            }
        }
        if (d == exitConfirm) {
            switch (c.getPriority()) {
                // Leaving without saving still passes through the backup question, so the .bak is
                // never left undecided.
                case 1:
                    Display.getDisplay(this).setCurrent(saveConfirm);
                    break;
                case 2:
                    Display.getDisplay(this).setCurrent(classList);
                    break;
            }
        }
        // Every command here closes the class. "Нет" (priority 2) deletes the backup, while "Да"
        // keeps it next to the class.
        if (d == saveConfirm) {
            switch (c.getPriority()) {
                case 2:
                    deleteFile(currentFile + ".bak");
                    break;
            }
            // Drops the parsed strings so nothing from this class is used for the next one.
            constStrings = null;
            stringIndices = null;
            // The folder is listed again so that a kept or deleted .bak shows up correctly.
            refreshList();
            // Any exception from restoring the selection is caught and the list opens unselected.
            try {
                fileList.setSelectedIndex(selectionStack[stackDepth - 1], true);
            } catch (Exception e) {
            }
            Display.getDisplay(this).setCurrent(fileList);
        }

        if (d == helpForm) {
            switch (c.getPriority()) {
                case 1:
                    Display.getDisplay(this).setCurrent(fileList);
                    break;
                case 2:
                    // Wraps after the last page: with 11 pages, index 10 goes back to 0.
                    helpIndex = (helpIndex + 1) % helpTexts.length;
                    showHelp();
                    break;
            }
        }

        // Any command on the error form exits, since nothing else can work without a file API.
        if (d == errorForm) {
            destroyApp(false);
        }
    }
}
