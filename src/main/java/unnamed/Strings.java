package unnamed;

import java.util.Vector;

/**
 * The UI string table. lang.txt (in the jar, or the one the 401 bundle brought, kept in
 * Options 28) is UTF-8 text with one string a line; a string's id is its line number, counted
 * from 0.
 * Names that stand for the same text share one id.
 */
public final class Strings {
	/** Снимков пока нет */
	public static final int NO_PHOTOS = 0;
	/** Меню */
	public static final int LEFT_DEFAULT = 1;
	public static final int MENU = LEFT_DEFAULT;
	public static final int LABEL_MENU = LEFT_DEFAULT;
	/** Выбор */
	public static final int LEFT_SUBMENU = 2;
	public static final int SELECT = LEFT_SUBMENU;
	public static final int LABEL_SELECT = LEFT_SUBMENU;
	/** Назад */
	public static final int RIGHT_DEFAULT = 3;
	public static final int BACK = RIGHT_DEFAULT;
	public static final int LABEL_BACK = RIGHT_DEFAULT;
	public static final int backLabel = RIGHT_DEFAULT;
	/** Отмена */
	public static final int RIGHT_MENU = 4;
	public static final int CANCEL = RIGHT_MENU;
	public static final int LABEL_CANCEL = RIGHT_MENU;
	/** Закрыть */
	public static final int LABEL_CLOSE = 5;
	/** Ошибка */
	public static final int ERROR_TITLE = 6;
	public static final int errorTitle = ERROR_TITLE;
	/** Основной */
	public static final int ACCOUNT_BELRIVEX = 7;
	public static final int ACCOUNT_NAME_FIRST = ACCOUNT_BELRIVEX;
	/** ICQ */
	public static final int ACCOUNT_ICQ = 8;
	public static final int ACCOUNT_NAME_SECOND = ACCOUNT_ICQ;
	/** Отправить */
	public static final int SEND = 9;
	public static final int sendLabel = SEND;
	/** OK */
	public static final int OK = 10;
	/** Сохранить */
	public static final int SAVE = 11;
	/** Доступ запрещен */
	public static final int ACCESS_DENIED_TITLE = 12;
	/** Сервер отказал в доступе. Попробуйте войти позже. */
	public static final int ACCESS_DENIED_TEXT = 13;
	/** Внешний вид */
	public static final int APPEARANCE_SECTION = 14;
	/** Страница пуста */
	public static final int BLANK_PAGE_TEXT = 15;
	/** Закладок нет */
	public static final int BOOKMARKS_EMPTY = 16;
	/** Закладки */
	public static final int BOOKMARKS_TITLE = 17;
	/** Загрузка */
	public static final int BOOT_TITLE = 18;
	/** Подождите... */
	public static final int BOOT_STATUS = 19;
	/** Идет запуск программы */
	public static final int BOOT_HINT = 20;
	/** Кэш очищен */
	public static final int CACHE_CLEARED = 21;
	/** Только новые сообщения */
	public static final int CHAT_OPTION_NEW_ONLY = 22;
	/** Скрывать контакты не в сети */
	public static final int CHAT_OPTION_HIDE_OFFLINE = 23;
	/** Чат */
	public static final int CHAT_SECTION = 24;
	/** Очистить кэш */
	public static final int CLEAR_CACHE = 25;
	/** Ошибка сервера, код */
	public static final int ERROR_CODE_PREFIX = 26;
	/** Нет связи с */
	public static final int ERROR_PART1 = 27;
	/** . Сообщение не отправлено. */
	public static final int ERROR_PART2 = 28;
	/** Не удалось подключиться к */
	public static final int ERROR_PREFIX = 29;
	/** Загрузка файлов */
	public static final int FILES_LOADING = 30;
	/** Файл отправлен */
	public static final int FILE_SENT = 31;
	/** Контакты без групп ( */
	public static final int FOLDER_OPTION_PREFIX = 32;
	/** Крупный */
	public static final int FONT_LARGE = 33;
	/** Средний */
	public static final int FONT_MEDIUM = 34;
	/** Размер шрифта */
	public static final int FONT_SIZE = 35;
	/** Мелкий */
	public static final int FONT_SMALL = 36;
	/** Введите текст */
	public static final int INPUT_PROMPT = 37;
	/** Кб */
	public static final int KB_SUFFIX = 38;
	/** Не гасить подсветку */
	public static final int KEEP_LIGHT = 39;
	/** Войти */
	public static final int LABEL_SIGN_IN = 40;
	/** Логин */
	public static final int LABEL_LOGIN = 41;
	/** Логин: */
	public static final int LABEL_LOGIN_HEADER = 42;
	/** Пароль */
	public static final int LABEL_PASSWORD = 43;
	/** Пароль: */
	public static final int LABEL_PASSWORD_HEADER = 44;
	/** Сохранить пароль */
	public static final int LABEL_SAVE_PASSWORD = 45;
	/** Яркость подсветки */
	public static final int LIGHT_LEVEL = 46;
	/** Яркость подсветки экрана в процентах */
	public static final int LIGHT_LEVEL_HINT = 47;
	/** Войти */
	public static final int LOGIN_BUTTON = 48;
	/** Вход в систему */
	public static final int LOGIN_HEADER = 49;
	/** Введите номер и пароль или войдите как гость */
	public static final int LOGIN_HINT = 50;
	/** Вход */
	public static final int LOGIN_LABEL = 51;
	/** Для этого нужно войти под своим номером */
	public static final int LOGIN_REQUIRED = 52;
	/** Главное меню */
	public static final int MAIN_MENU = 53;
	/** Меню */
	public static final int MENU_TITLE = 54;
	/** Сообщение: */
	public static final int MESSAGE_PROMPT = 55;
	/** Получено уведомление */
	public static final int NOTIFICATION_RECEIVED = 56;
	/** Номер: */
	public static final int NUMBER_CAPTION = 57;
	/** Номер */
	public static final int NUMBER_FIELD = 58;
	/** Номер */
	public static final int NUMBER_INPUT = 59;
	/** Номер получателя: */
	public static final int NUMBER_PROMPT = 60;
	/** Нет связи */
	public static final int OFFLINE_TITLE = 61;
	/** Нет соединения с сервером. Повторите позже. */
	public static final int OFFLINE_TEXT = 62;
	/** ... */
	public static final int OMITTED = 63;
	/** Ошибка страницы */
	public static final int PAGE_ERROR_TITLE = 64;
	/** Ошибка разбора страницы */
	public static final int PARSE_ERROR = 65;
	/** Пароль: */
	public static final int PASSWORD_CAPTION = 66;
	/** Пароль */
	public static final int PASSWORD_FIELD = 67;
	/** Закладки */
	public static final int MENU_BOOKMARKS = 68;
	/** Настройки */
	public static final int MENU_SETTINGS = 69;
	/** Выход */
	public static final int MENU_EXIT = 70;
	/** Свернуть */
	public static final int MENU_MINIMIZE = 71;
	/** Выход */
	public static final int PLAIN_MENU_LABEL = 72;
	/** Ошибка подготовки страницы */
	public static final int PREPARE_ERROR = 73;
	/** Ошибка чтения данных */
	public static final int READ_ERROR = 74;
	/** Попробуйте еще раз */
	public static final int READ_ERROR_HINT = 75;
	/** Забыли пароль? */
	public static final int RECOVER_LINK = 76;
	/** Регистрация нового номера */
	public static final int REGISTER_HINT = 77;
	/** Регистрация */
	public static final int REGISTER_LINK = 78;
	/** Запомнить вход */
	public static final int REMEMBER_LOGIN = 79;
	/** Отправка */
	public static final int SENDING = 80;
	/** Изменения вступят в силу после сохранения */
	public static final int SETTINGS_FOOTER = 81;
	/** Настройки сохранены */
	public static final int SETTINGS_SAVED = 82;
	/** Настройки */
	public static final int SETTINGS_TITLE = 83;
	/** Показывать картинки */
	public static final int SHOW_IMAGES = 84;
	/** Звук уведомлений */
	public static final int NOTIFICATION_SOUND = 85;
	/** Звуковой сигнал при новом сообщении */
	public static final int NOTIFICATION_SOUND_HINT = 86;
	/** Формат снимка */
	public static final int PHOTO_FORMAT = 87;
	/** Формат и размер снимков камеры */
	public static final int PHOTO_FORMAT_HINT = 88;
	/** Ошибка загрузки смайликов */
	public static final int SMILES_ERROR = 89;
	/** Вход */
	public static final int SPLASH_MENU_LABEL = 90;
	/** Добро пожаловать! */
	public static final int START_TEXT = 91;
	/** Старт */
	public static final int START_TITLE = 92;
	/** Дополнительно */
	public static final int TAB_EXTRA = 93;
	/** Основные */
	public static final int TAB_MAIN = 94;
	/** Скорость прокрутки */
	public static final int SCROLL_SPEED = 95;
	/** Очень медленно */
	public static final int SCROLL_VERY_SLOW = 96;
	/** Медленно */
	public static final int SCROLL_SLOW = 97;
	/** Средне */
	public static final int SCROLL_MEDIUM = 98;
	/** Быстро */
	public static final int SCROLL_FAST = 99;
	/** Очень быстро */
	public static final int SCROLL_VERY_FAST = 100;
	/** Пополнение счета */
	public static final int TOP_UP_MESSAGE = 101;
	/** Пополнение счета */
	public static final int TOP_UP_TITLE = 102;
	/** Перевод средств */
	public static final int TRANSFER_TITLE = 103;
	/** Неизвестный */
	public static final int UNKNOWN_ACCOUNT = 104;
	/** Не поддерживается */
	public static final int UNSUPPORTED_TITLE = 105;
	/** Эта функция не поддерживается вашим телефоном */
	public static final int UNSUPPORTED_TEXT = 106;
	/** Кб отправлено */
	public static final int UPLOAD_SUFFIX = 107;
	/** Вибрация */
	public static final int VIBRATE = 108;
	/** Внимание! */
	public static final int WARNING_TITLE = 109;
	/** Готово */
	public static final int doneLabel = 110;
	/** Сделать снимок */
	public static final int noPhotosAction = 111;
	/** Снимки */
	public static final int photosTitle = 112;
	/** Снять */
	public static final int shootLabel = 113;
	/** Размер, байт: */
	public static final int sizePrefix = 114;

	private static String[] table = new String[0];

	static {
		try {
			byte[] data = Navigator.getBytes("Options", 28);
			if (data == null) {
				data = GraphicsHelper.readResource("/lang.txt");
			}
			parse(data);
		} catch (Exception e) {
			Log.write("lang.txt: " + e.toString());
		}
	}

	/** An id with no line in the table gives an empty string. */
	public static String get(int id) {
		String[] t = table;
		return id >= 0 && id < t.length ? t[id] : "";
	}

	/** Replaces the whole table with the given lang.txt, kept in Options 28 for later starts. */
	public static void load(byte[] data) {
		parse(data);
		Navigator.put("Options", 28, data);
	}

	private static void parse(byte[] data) {
		String text;
		try {
			text = new String(data, "UTF-8");
		} catch (Exception e) {
			text = new String(data);
		}
		Vector lines = new Vector();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			lines.addElement(line);
			start = end + 1;
		}
		String[] t = new String[lines.size()];
		lines.copyInto(t);
		table = t;
	}
}
