/*
 * Shows a MIDP form that pages through a fixed list of help texts, one page at a time, and leaves
 * on Close. The form holds a single StringItem whose text showNextPage replaces on each Next
 * press, cycling from the last page back to the first. Close restores the displayable recorded by
 * saveCurrent, so saveCurrent has to run while the earlier screen is still current, before this
 * form is shown.
 */
package com.galtanor;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

// Класс окна помощи

public final class HelpScreen extends Form implements CommandListener {
    /**
     * Both commands are static and shared by every instance; commandAction tells them apart by
     * reference, so the same objects must be both added and compared.
     */
    private static Command closeCommand = new Command("Закрыть", Command.SCREEN, 1);
    private static Command nextCommand = new Command("Далее", Command.OK, 1);
    /**
     * Nine pages, shown in array order; showNextPage indexes into this array and wraps using its
     * length.
     */
    private static String[] helpPages = new String[]{
	"ClassTranslator v1.5\nAuthor: Nimbus\nЕсли в случае, когда ваш телефон в результате использовании этой программы сгорит, расплавится, сам заговорит к вам человеческим голосом (\"Здаров, Игорь, сто гарпунов киту в жопу!\") или потерпит другие аномалии и вы считаете, что вину можно свалить на меня, то идите нах :) вырубте эту программу, удалите её к чертям и пусть она не беспокоит вас и не занимает лишнее место на телефоне.",
	"Ладно, начнем. Программа предназначена для изменения строк Java-приложений прямо с мобильного телефона, прямо в Jar-файле. То есть, открываете Java-приложение, без всяких зусилий правите строки внутри приложения и сохраняете всю накаляканую вами ерунду. Затем закрываете ClassTranslator, открываете переводимого вами зверя и любуетесь результатом. Но не всё так гладко как кажется, на самом деле, существует много проблем в этом процессе. Давайте рассмотрим их поподробнее.",
	"Не все приложения можно изменить данной программой, а только те, в которых строки хранятся в самом коде приложения, а не в дополнительных ресурсах. То есть, в которых авторы не считали себя самыми хитрожопыми и не паковали текст в всякие там хитрумно упакованые ресурсы, bin-файлы (такими грешниками, как на зло, являются разработчики игр gameloft, mobilescope, elkware, macrospace), а честно и добросовестно писали текст или в текстовых ресурсах, или в классах.",
	"Проблемы, возникающие при изменении приложений. Первая проблема: нехватка оперативной памяти (па-нашему, аператиффки). Решение очевидно: или покупаем телефон помощнее (что очень редко), или валим кучу мистических желаний (большинства непристойнава характера) в адресу аФФтара, пака тот не аптимизирует код. Проблема вторая: нехватка памяти в телефоне (на флеше). В таком случае удалите всю порнуху с телефона и будет вам место. Во всяком случае хочу вас успокоить: ClassTranslator не распаковует всё приложение в файловую систему, а потом по файлам шарится, нет, такова память нужна для перепаковки архива. Третья проблема: исправленный вами текст отказывается правильно отображаться в переводимом приложении. В таком случае рассмотрим некоторые грабли, разложеные на пути перевода приложений. Не все приложения, в который используются рисованые шрифты, ращитаны на, например, руские символы. А когда вы перевели текст, надписи в приложении пропадут или появлятся каракули.",
	"В некоторых приложениях текст может идти вперемешку с коммандами, например, в конце каждой фиксированной строки может оказаться пробел или другой символ. Такие концепции удалять нельзя, так как начнутся ошибки приложения \"java.lang...\", по этому будьте осторожнее. Переводить желательно копию приложения, а не оригинал (если напартачите, то чтобы можно было восстановить). Еще среди строковых литералов могут оказаться всякие концепции языка Java, типа \"javax.microedition.io.file.FileConnection\", \"file:///\", \"/\" и так далее. Изменение таких концепций чаще всего приведет к нарушению логики работы программы, потому изменять их нельзя.",
	"Четвертая проблема: ClassTranslator не видит в приложении нужных строк, хотя по ходу исполнения переводимого приложения они есть. Попробую обьяснить. Во-первых, жизни, опыт, силу, манну, деньги наращивать данной прогой не получится. Во-вторых, многие приложения хитроумно хранят весь текст в своих ресурсах, потому, что так задумали их хитрожопые разработчики. Ну я уже обьяснял выше. Еще проблема: \"Я жму на приложение, ClassTranslator мне пишет, мол, 0%, иду делать себе кофе, потом пылисосить комнату, потом давить тараканов, потом смотрю, а индикатор мне пишет 5%. Я что, должен целый день ждать?\". Ответ. В таком случае купите комп и не партесь, если нет возможности, то купите тел помощнее, если опять-таки нет возможности, подождите неделю, может дойдет индикатор до 50%, если впадло, то просто попросите в кого-то другого (на форуме, например) чтоб перевел прогу. Потому, что распаковка (а тем более запаковка) Zip-архива - занятие не из лёгких, особенно для процессора телефона. По этому при сохранении Jar-файла вы выбираете не только уровень запаковки, но и время, которое вам придется ждать (минимальное значение при выборе - без упаковки).",
	"По ходу как вы мне будете писать свои отзывы, хелп будет пополняться. Так что... !! Здесь могла быть ваша реклама !! :)",
	"Понравилась прога? Есть пожелания, замечания, баги? Маты и угрожения в мою сторону? Вы можете обсудить данное приложение на форуме Siemens-Club'а вот здесь:\nhttp://forum.s-c.ru/ в разделе \"Всё для телефона\", подразделе \"Java-программы\", теме \"ClassTranslator\". Или пишите мне на мыло: helpdesk@mail.example, а если хотите побазарить, то 100000001, но предупреждаю, я в асе редко.",
	"Удачного пользования. Аминь."
    };
    /**
     * Screen to return to on Close; it stays null until saveCurrent runs.
     */
    private Displayable savedDisplayable;
    private Display display;
    /**
     * The only item on the form; showNextPage deletes and re-appends it at index 0 on every page
     * change.
     */
    private StringItem pageText = new StringItem("", "");
    /**
     * Starts one before the first page so that the constructor's call to showNextPage lands on
     * page 0.
     */
    private int pageIndex = -1;


    public HelpScreen(Display display) {
	super("Помощь");
	this.display = display;
	addCommand(closeCommand);
	addCommand(nextCommand);
	setCommandListener(this);
	// Appended before showNextPage because that method deletes item 0 first, and deleting from an
	// empty form would throw IndexOutOfBoundsException.
	append(pageText);
	// Shows page 0: the index goes from -1 to 0, the wrap test fails because the index is not
	// above 0, and the placeholder item is replaced.
	showNextPage();
    }


    public final void saveCurrent() {
	// Captures whatever is current at call time; if called after this form is already shown, Close
	// would return to this form itself.
	savedDisplayable = display.getCurrent();
    }


    private void showNextPage() {
	pageIndex++;
	// Wraps after the last page: with nine pages, index 8 steps to 9, which equals the length, so
	// it resets to 0 and the first page shows again.
	if (pageIndex > 0 && pageIndex >= helpPages.length) pageIndex = 0;
	// Keeps the form at exactly one item, at index 0, holding the new page text.
	delete(0);
	pageText.setText(helpPages[pageIndex]);
	append(pageText);
    }


    public final void commandAction(Command command, Displayable displayable) {
	// Two separate checks; since the commands are distinct objects, at most one branch runs for
	// any press, and other commands do nothing.
	if (command == closeCommand) display.setCurrent(savedDisplayable);
	if (command == nextCommand) showNextPage();
    }
}
