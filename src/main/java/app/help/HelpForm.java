/*
 * Shows a fixed set of help text pages in an LCDUI form, one page at a time. One command moves to
 * the next page and wraps back to the first after the last, and another command returns to an
 * earlier screen. The constructor sets up the commands and a single text item, then shows the
 * first page, and the form listens to its own commands. A caller should call rememberCurrent while
 * the screen to return to is still current, before making this form current, because closing
 * restores whatever that call stored.
 */
package app.help;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class HelpForm
extends Form
implements CommandListener {

    /**
     * Both commands are static, so every instance shares the same objects; commandAction matches
     * them by reference, so only these exact instances trigger its branches.
     */
    private final static Command closeCommand = new Command("Закрыть", Command.SCREEN, 1);
    private final static Command nextCommand = new Command("Далее", Command.OK, 1);

    /**
     * Used both to read the current screen in rememberCurrent and to switch back to it on close.
     */
    private Display display;
    /**
     * Screen restored on close; it stays null until rememberCurrent runs.
     */
    private Displayable returnScreen;
    /**
     * Page texts in display order; index 0 is shown first, and the entry after the last is index 0
     * again.
     */
    private static String[] pages={
/*00*/"ClassTranslator v1.5\nМодификация: Modder\nmodder.example\nАвтор: Developer",
/*01*/ "Программа предназначена для изменения строк Java-приложений прямо с мобильного телефона, прямо в Jar-файле. То есть, открываете Java-приложение, без всяких зусилий правите строки внутри приложения и сохраняете всю накаляканую вами ерунду. Затем закрываете ClassTranslator, открываете переводимого вами зверя и любуетесь результатом. Но не всё так гладко как кажется, на самом деле, существует много проблем в этом процессе. Давайте рассмотрим их поподробнее.",
/*02*/ "Не все приложения можно изменить данной программой, а только те, в которых строки хранятся в самом коде приложения, а не в дополнительных ресурсах. То есть, в которых авторы не считали себя самыми хитрожопыми и не паковали текст в всякие там хитрумно упакованые ресурсы, bin-файлы (такими грешниками, как на зло, являются разработчики игр gameloft, mobilescope, elkware, macrospace), а честно и добросовестно писали текст или в текстовых ресурсах, или в классах.",
/*03*/ "Проблемы, возникающие при изменении приложений. Первая проблема: нехватка оперативной памяти (па-нашему, аператиффки). Решение очевидно: или покупаем телефон помощнее (что очень редко), или валим кучу мистических желаний (большинства непристойнава характера) в адресу аФФтара, пака тот не аптимизирует код. Проблема вторая: нехватка памяти в телефоне (на флеше). В таком случае удалите всю порнуху с телефона и будет вам место. Во всяком случае хочу вас успокоить: ClassTranslator не распаковует всё приложение в файловую систему, а потом по файлам шарится, нет, такова память нужна для перепаковки архива. Третья проблема: исправленный вами текст отказывается правильно отображаться в переводимом приложении. В таком случае рассмотрим некоторые грабли, разложеные на пути перевода приложений. Не все приложения, в который используются рисованые шрифты, ращитаны на, например, руские символы. А когда вы перевели текст, надписи в приложении пропадут или появлятся каракули.",
/*04*/ "В некоторых приложениях текст может идти вперемешку с коммандами, например, в конце каждой фиксированной строки может оказаться пробел или другой символ. Такие концепции удалять нельзя, так как начнутся ошибки приложения \"java.lang...\", по этому будьте осторожнее. Переводить желательно копию приложения, а не оригинал (если напартачите, то чтобы можно было восстановить). Еще среди строковых литералов могут оказаться всякие концепции языка Java, типа \"javax.microedition.io.file.FileConnection\", \"file:///\", \"/\" и так далее. Изменение таких концепций чаще всего приведет к нарушению логики работы программы, потому изменять их нельзя.",
/*05*/ "Четвертая проблема: ClassTranslator не видит в приложении нужных строк, хотя по ходу исполнения переводимого приложения они есть. Попробую обьяснить. Во-первых, жизни, опыт, силу, манну, деньги наращивать данной прогой не получится. Во-вторых, многие приложения хитроумно хранят весь текст в своих ресурсах, потому, что так задумали их хитрожопые разработчики. Ну я уже обьяснял выше. Еще проблема: \"Я жму на приложение, ClassTranslator мне пишет, мол, 0%, иду делать себе кофе, потом пылисосить комнату, потом давить тараканов, потом смотрю, а индикатор мне пишет 5%. Я что, должен целый день ждать?\". Ответ. В таком случае купите комп и не партесь, если нет возможности, то купите тел помощнее, если опять-таки нет возможности, подождите неделю, может дойдет индикатор до 50%, если впадло, то просто попросите в кого-то другого (на форуме, например) чтоб перевел прогу. Потому, что распаковка (а тем более запаковка) Zip-архива - занятие не из лёгких, особенно для процессора телефона. По этому при сохранении Jar-файла вы выбираете не только уровень запаковки, но и время, которое вам придется ждать (минимальное значение при выборе - без упаковки).",
/*06*/ "По ходу как вы мне будете писать свои отзывы, хелп будет пополняться. Так что... !! Здесь могла быть ваша реклама !! :)",
/*07*/ "Понравилась прога? Есть пожелания, замечания, баги? Маты и угрожения в мою сторону? Вы можете обсудить данное приложение на форуме Siemens-Club'а вот здесь:\nhttp://forum.s-c.ru/ в разделе \"Всё для телефона\", подразделе \"Java-программы\", теме \"ClassTranslator\". Или пишите мне на мыло: developer@mail.example, а если хотите побазарить, то 100000000, но предупреждаю, я в асе редко.",
/*08*/ "Удачного пользования."
    };
    /**
     * Starts one below the first page, so the constructor's first showNextPage lands on index 0.
     */
    private int pageIndex = -1;
    /**
     * The only item on the form, so it always sits at index 0.
     */
    private StringItem textItem = new StringItem("", "");

    public HelpForm(Display display) {
        super("Помощь");
        this.display = display;
        addCommand(closeCommand);
        addCommand(nextCommand);
        setCommandListener(this);
        // The item must be appended before showNextPage, because that method deletes index 0
        // first, and Form.delete throws on an index that doesn't exist.
        append(textItem);
        showNextPage();
    }

    /**
     * Captures the screen that is current at call time; calling this after the form is already
     * shown would store the form itself, so closing would stay on it.
     */
    public final void rememberCurrent() {
        returnScreen = display.getCurrent();
    }

    /**
     * With nine pages, indexes run 0 to 8; the call after 8 gives 9, which is at least
     * pages.length, so the index resets to 0.
     */
    private void showNextPage() {
        pageIndex++;
        if (pageIndex > 0 && pageIndex >= pages.length) pageIndex = 0;
        // Removes and re-appends the same item around setText, so the form keeps exactly one item.
        delete(0);
        textItem.setText(pages[pageIndex]);
        append(textItem);
    }

    /**
     * Checks each command separately; any command other than these two does nothing.
     */
    public final void commandAction(
            Command command, Displayable displayable) {
        if (command == closeCommand) {
            // Switches back without resetting pageIndex, so the same form reopens on the page it
            // was left at.
            display.setCurrent(returnScreen);
        }
        if (command == nextCommand) {
            showNextPage();
        }
    }

}
