/*
 * Provides a form with a text field, source and target language pickers, and two links. The
 * translate link starts a thread that downloads a translation web page for the field's text and
 * shows the translation as the label of a result item; the replace link copies that label into the
 * field. On the network path, translate percent-encodes the text into a query, getHTML reads the
 * whole response and decodes it with the charset named inside it, and run cuts out the result.
 * TextEditor also uses the form as its editing screen through getText, setText, size and
 * getMaxSize.
 */
package app.help;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class TranslatorForm extends Form implements Runnable, ItemCommandListener {
    private Command replaceCommand;
    private Command translateCommand;
    private TextField inputField;
    private Item resultItem;
    private Item replaceItem;
    private Item translateItem;
    private ChoiceGroup sourceLanguage;
    private ChoiceGroup targetLanguage;
    /**
     * The source picker's choices index this array directly. The target picker lacks the automatic
     * entry, so run adds 1; target choice 2, for example, gives languageCodes[3], which is "ru".
     */
    private String[] languageCodes = new String[]{
        "auto", "en", "cn", "ru", "vi"};

    public TranslatorForm(String title, String defaultText) {
        super(title);
        // The platform may grant a smaller capacity than requested; getMaxSize reports the granted
        // one.
        this.inputField = new TextField(title, defaultText, 28536, TextField.ANY);
        this.append(this.inputField);
        this.sourceLanguage = new ChoiceGroup("Язык", Choice.POPUP,
                new String[]{"Авто", "Английский", "Китайский", "Русский", "Вьетнамский"}, null);
        this.append(this.sourceLanguage);
        this.targetLanguage = new ChoiceGroup("Перевести на", Choice.POPUP,
                new String[]{"Английский", "Китайский", "Русский", "Вьетнамский"}, null);
        this.append(this.targetLanguage);
        // The translation is kept in this item's label, which the replace command reads back.
        this.resultItem = new StringItem("---", null, Item.HYPERLINK);
        this.append(this.resultItem);
        this.append("\n");
        this.translateItem = new StringItem(null, "Перевести", Item.HYPERLINK);
        this.append(this.translateItem);
        this.replaceItem = new StringItem(null, "Заменить", Item.HYPERLINK);
        this.append(this.replaceItem);
        this.translateCommand = new Command("Перевести", Command.OK, 2);
        this.translateItem.setDefaultCommand(this.translateCommand);
        this.replaceCommand = new Command("Заменить", Command.OK, 2);
        this.replaceItem.setDefaultCommand(this.replaceCommand);
        this.replaceItem.setItemCommandListener(this);
        this.translateItem.setItemCommandListener(this);
    }

    public final void commandAction(Command cmd, Item item) {
        if (cmd == this.replaceCommand) {
            this.inputField.setString(this.resultItem.getLabel());
        } else if (cmd == this.translateCommand) {
            // An empty field sends no request.
            if (inputField.size() == 0) {
                return;
            }
            (new Thread(this)).start();
        }
    }

    /**
     * Runs on its own thread because the HTTP request blocks; the label shows a progress text
     * until the page arrives.
     */
    public final void run() {
        resultItem.setLabel("Перевод...");
        String html = translate(languageCodes[sourceLanguage.getSelectedIndex()],
                languageCodes[targetLanguage.getSelectedIndex() + 1],
                inputField.getString());
        // 26 is the length of the opening marker, so the substring starts right after it. A page
        // without the marker or the closing tag, including an error string from getHTML, yields
        // the network-error label.
        int start;
        int end;
        // Перевод — это текст первого блока с результатом
        resultItem.setLabel((start = html.indexOf("<div dir=\"ltr\" class=\"t0\">")) != -1
                && (end = html.indexOf("</div>", start)) != -1
                ? html.substring(start + 26, end) : "Ошибка сети");
        System.gc();
    }

    /**
     * Replaces newlines with spaces and percent-encodes every UTF-8 byte, letters included, as two
     * uppercase hex digits; "я", for example, becomes %D1%8F. If UTF-8 is unsupported, the text is
     * returned unencoded.
     */
    private static String urlEncode(String s) {
        byte[] bytes;
        try {
            bytes = s.replace('\n', ' ').getBytes("utf-8");
        } catch (UnsupportedEncodingException uex) {
            return s;
        }
        StringBuffer buf = new StringBuffer();
        for (int j = 0; j < bytes.length; j++) {
            buf.append('%');
            // Сначала кодируем 1-ю (шестнадцатиричную) цифру в коде
            buf.append("0123456789ABCDEF".charAt((bytes[j] & 0xf0) >> 4));
            // Теперь кодируем 2-ю цифру
            buf.append("0123456789ABCDEF".charAt(bytes[j] & 0xf));
        }
        return buf.toString();
    }

    /**
     * Reads the body byte by byte until end of stream and decodes it with the charset named after
     * the first "charset=" in the body, up to the next double quote; charset=UTF-8" gives UTF-8.
     * Without both markers, the platform default is used, and any exception is returned as its
     * string instead of page text.
     */
    private static String getHTML(String urlAddr) {
        try {
            HttpConnection connection = (HttpConnection) Connector.open(urlAddr);
            DataInputStream input = connection.openDataInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int chRead;
            while ((chRead = input.read()) != -1) {
                output.write(chRead);
            }
            byte[] html = output.toByteArray();
            output.close();
            input.close();
            connection.close();
            byte[] charsetPrefixBytes = "charset=".getBytes(); // Сначала ищем указание кодировки.
            int charsetNameStartIndex = TranslatorForm.indexOfBytes(html, charsetPrefixBytes, 0);
            int charsetNameEndIndex = charsetNameStartIndex == -1 ? -1
                    : TranslatorForm.indexOfBytes(html, "\"".getBytes(), charsetNameStartIndex);
            int start;
            if (charsetNameStartIndex == -1 || charsetNameEndIndex == -1) {
                return new String(html); // По умолчанию кодировка = дефолтная
            } else {
                start = charsetNameStartIndex + charsetPrefixBytes.length;
            }
            byte[] charsetnameBytes = new byte[charsetNameEndIndex - start];
            System.arraycopy(html, start, charsetnameBytes, 0, charsetnameBytes.length);// Переписали название кодировки.
            try {
                return new String(html, new String(charsetnameBytes));
            } catch (UnsupportedEncodingException ex) {
                // This message lacks the result marker, so run shows the network-error label.
                return "Кодирование не поддерживается" + new String(charsetnameBytes);
            }
        } catch (Exception ex) {
            return ex.toString(); // Ошибка соединения
        }
    }

    /**
     * Searches for the first occurrence of anotherArr at or after startIndex, trying each position
     * in turn. An empty pattern matches at startIndex whenever startIndex lies within the array,
     * so an empty pattern with startIndex 0 returns 0.
     */
    private static int indexOfBytes(byte[] thisArr, byte[] anotherArr, int startIndex) {
        // Длина искомой строки
        int anotherLength = anotherArr.length;
        // Длина обыскиваемого массива
        int thisLength = thisArr.length;
        if (thisLength < anotherLength) {
            // совпадение невозможно, искомая строка длиннее, чем обыскиваемая.
            return -1;
        }
        // С индекса maxIndex искомая строка уже не помещается в массив целиком
        int maxIndex = thisLength - anotherLength + 1;
        // Индекс обыскиваемого массива
        int index = startIndex;
        while (index < maxIndex) {
            {
                int localIndex = 0;
                // Поочередно проверяем совпадение каждого элемента искомой строки с элементами thisArr[]
                while ((localIndex < anotherLength)
                        && (thisArr[index + localIndex] == anotherArr[localIndex])) {
                    localIndex++;
                }
                // Если все элементы искомой строки совпали с соответствующими элементами массива thisArr[],
                if (localIndex >= anotherLength) {
                    // возвращаем индекс первого совпавшего элемента
                    return (index);
                }
            }
            // Увеличиваем индекс на единицу и повторяем сравнение ещё раз.
            index++;
        }
        return (-1); // Совпадений не найдено.
    }

    /**
     * Puts the language codes and the encoded text into the query of a mobile translation page;
     * the result is either the page HTML or an error string.
     */
    private static String translate(String sourceLanguage, String targetLanguage, String text) {
        return getHTML("http://translate.google.com.hk/m?hl=zh-CN&sl=" + sourceLanguage + "&tl=" + targetLanguage + "&ie=UTF-8&prev=_m&q=" + urlEncode(text));
    }

    /**
     * Pass-throughs to the input field, which let TextEditor treat this form as a plain text area.
     */
    public final String getText() {
        return this.inputField.getString();
    }

    public final int size() {
        return this.inputField.size();
    }

    public final void setText(String text) {
        this.inputField.setString(text);
    }

    public final int getMaxSize() {
        return this.inputField.getMaxSize();
    }
}
