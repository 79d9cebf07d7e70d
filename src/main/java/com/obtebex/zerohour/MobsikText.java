/*
 * Translates the app's on-screen text between Russian and English, using the Russian text itself
 * as the lookup key. A static block fills a Russian-to-English table once when the class loads,
 * then inverts it into an English-to-Russian table, so callers may pass text in either language.
 * The active language comes from a volatile field set through language(value). While that field is
 * null, each call works out the language from the device locale through effective, which also
 * resolves a stored preference against the system language. t turns any input into its Russian
 * key, returns either that key or its English value, and passes unknown text through unchanged.
 */
package com.obtebex.zerohour;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static state and static methods. Both tables are filled during class initialization
 * and only read afterwards, and the class-initialization guarantee makes those filled maps visible
 * to every thread without locking.
 */
final class MobsikText {
    /**
     * Maps each Russian display string to its English counterpart. Lookups are plain string
     * equality, so caller text must match a key character for character, including leading or
     * trailing spaces, punctuation and embedded newlines.
     */
    private static final Map<String, String> EN = new HashMap<>();
    /**
     * Inverse of EN, filled only after every EN entry exists: English text back to its Russian
     * key. When two Russian keys share one English value, only one survives here, the one the
     * HashMap iteration reaches last, and that order is not specified. Russian output for such an
     * English input may therefore use either phrasing.
     */
    private static final Map<String, String> RU = new HashMap<>();
    /**
     * Active language code, or null while none is set; null makes t and russian fall back to the
     * device locale on every call. It is volatile so a value set on one thread is seen by readers
     * on others. Any value other than "ru" is treated as English.
     */
    private static volatile String language;

    static {
        // Download, archive and unpacking messages start here.
        EN.put("Не удалось подготовить язык игры", "Could not prepare game language");
        EN.put("Проверьте свободное место и повторите. Если ошибка останется, отправьте отчёт из настроек.", "Check free storage and retry. If the problem persists, send a report from settings.");
        EN.put("Не удалось распаковать архив. Откройте настройки и отправьте отчёт.", "Could not unpack the archive. Open settings and send a report.");
        EN.put("Папка игры недоступна. Проверьте хранилище и повторите.", "The game folder is unavailable. Check storage and retry.");
        EN.put("Не удалось прочитать архив. Проверьте память устройства и повторите.", "Could not read the archive. Check device storage and retry.");
        EN.put("Архив на сайте изменился. Обновите приложение.", "The game archive has changed. Update the app.");
        EN.put("Архив не прошёл проверку. Отчёт сохранён. Повторите позже.", "Archive verification failed. Report saved. Try again later.");
        // Uses a plain hyphen. The similar key with an em dash further down is a separate entry
        // with different English, so a caller only gets this one by passing the hyphen form.
        EN.put("Связь прервалась. Нажмите «Повторить» - загрузка продолжится.", "Connection lost. Tap Retry to resume the download.");
        EN.put("Загрузка приостановлена. Нажмите «Повторить» для продолжения.", "Download paused. Tap Retry to continue.");
        EN.put("Ожидаем соединение", "Waiting for connection");
        EN.put("Загрузка продолжится автоматически", "The download will resume automatically");
        // Room creation, joining and management messages.
        EN.put("Выберите от 2 до 8 игроков.", "Choose 2 to 8 players.");
        EN.put("Все комнаты заняты. Попробуйте позже.", "All rooms are busy. Try again later.");
        EN.put("Комната друзей", "Friends' room");
        // Same key as the line above. HashMap.put replaces the value with identical English, so
        // the table still holds one entry, and later repeats of a key behave the same way.
        EN.put("Комната друзей", "Friends' room");
        EN.put("Выберите тип комнаты.", "Choose a room type.");
        EN.put("Пароль должен содержать от 4 до 64 символов.", "The password must contain 4 to 64 characters.");
        EN.put("Для пароля выберите закрытую комнату.", "Choose a private room to set a password.");
        EN.put("Комната закрыта или заполнена.", "Room closed or full.");
        EN.put("Создатель уже вошёл в игру.", "The creator has already entered the game.");
        EN.put("Введите правильный пароль комнаты.", "Enter the correct room password.");
        EN.put("Обновите страницу комнаты.", "Refresh the room page.");
        EN.put("Слишком много запросов входа. Повторите позже.", "Too many join attempts. Try again later.");
        EN.put("Код входа истёк. Подтвердите участие на сайте заново.", "Entry code expired. Confirm participation on the website again.");
        EN.put("Код уже использован. Вернитесь на страницу комнаты.", "Code already used. Return to the room page.");
        EN.put("Не удалось определить устройство.", "Could not identify the device.");
        // Repeats an earlier key with the same English, so this put leaves the table unchanged.
        EN.put("Комната закрыта или заполнена.", "Room closed or full.");
        EN.put("Это устройство уже в комнате.", "This device is already in the room.");
        EN.put("Создатель уже подключён.", "The creator is already connected.");
        EN.put("Дождитесь подключения создателя, затем повторите вход.", "Wait for the creator to connect, then try again.");
        EN.put("Нет доступа к управлению комнатой.", "You cannot manage this room.");
        EN.put("Игра уже запущена.", "The game has already started.");
        EN.put("Нужны хотя бы два готовых игрока.", "At least two ready players are needed.");
        EN.put("Игра уже запущена.", "The game has already started.");
        EN.put("Выберите от 2 до 8 игроков.", "Choose 2 to 8 players.");
        EN.put("Мест не может быть меньше, чем участников.", "There cannot be fewer slots than players.");
        EN.put("Создатель закрыл комнату.", "The creator closed the room.");
        EN.put("Неизвестное действие.", "Unknown action.");
        EN.put("Создатель не вернулся. Создайте новую комнату.", "The creator did not return. Create a new room.");
        EN.put("Друг вышел. Создайте новую комнату.", "Your friend left. Create a new room.");
        EN.put("Соединение слишком медленное. Создайте новую комнату.", "The connection is too slow. Create a new room.");
        EN.put("Готовность сейчас нельзя изменить.", "Readiness cannot be changed now.");
        EN.put("Число мест меняет создатель.", "Only the creator can change the number of slots.");
        EN.put("Игру запускает создатель комнаты.", "The room creator starts the game.");
        EN.put("Сначала откройте страницу комнаты на сайте и подтвердите участие.", "Open the room page and confirm participation first.");
        // Messages for version, add-on, map and file mismatches between a joining player and the
        // creator.
        EN.put("Установите одинаковую версию Generals MOBSIK.", "Install the same Generals MOBSIK version.");
        EN.put("Вернуться не удалось. Откройте приглашение заново.", "Could not return. Open the invitation again.");
        EN.put("Предыдущее соединение ещё закрывается. Повторите через несколько секунд.", "The previous connection is still closing. Retry in a few seconds.");
        EN.put("Время ожидания истекло. Создайте новую комнату.", "Time ran out. Create a new room.");
        EN.put("Сервер остановлен.", "Server stopped.");
        EN.put("Обновите Generals MOBSIK: нужна проверка файлов перед входом.", "Update Generals MOBSIK to check files before joining.");
        EN.put("Отличается режим игры. Откройте игру через комнату MOBSIK.", "Game mode differs. Open the game through a MOBSIK room.");
        EN.put("Проверка файлов не завершена. Повторите вход в комнату.", "File check incomplete. Try joining again.");
        EN.put("Не удалось проверить версию игры.", "Could not verify game version.");
        EN.put("У вас и создателя разные версии движка. Установите одинаковую версию Generals MOBSIK.", "Your engine version differs from the creator's. Install the same Generals MOBSIK version.");
        EN.put("У вас и создателя разные игровые файлы. Восстановите файлы через загрузчик MOBSIK.", "Your game files differ from the creator's. Restore files using the MOBSIK launcher.");
        EN.put("У вас и создателя разные дополнения игры. Установите одинаковую версию Generals MOBSIK.", "Your game add-ons differ from the creator's. Install the same Generals MOBSIK version.");
        EN.put("У вас и создателя разные дополнительные карты. Установите одинаковые карты или уберите их из папки Maps.", "Your extra maps differ from the creator's. Install identical maps or remove them from the Maps folder.");
        // Language settings labels.
        EN.put("Язык", "Language");
        EN.put("Авто", "Auto");
        EN.put("По языку системы", "System language");
        EN.put("Выбор сохранён", "Selection saved");
        EN.put("Не удалось сохранить язык. Повторите попытку.", "Could not save the language. Try again.");
        EN.put("Язык меню игры изменится при следующем запуске Generals.", "Game menu language changes the next time Generals starts.");
        // Room screen labels and buttons.
        EN.put("Комнаты", "Rooms");
        EN.put("Для комнат выберите 30 Гц в настройках и запустите игру заново.", "To use rooms, select 30 Hz in settings and restart the game.");
        EN.put("Как играть", "How to play");
        EN.put("Каталог комнат", "Room catalog");
        EN.put("Выйти", "Leave");
        EN.put("Комната друзей", "Friends' room");
        EN.put("Места", "Slots");
        EN.put("Количество мест", "Number of slots");
        EN.put("Увеличить QR приглашения на сайт", "Enlarge the room invitation QR");
        EN.put("Пригласить друга", "Invite a friend");
        EN.put("Друг подтвердит участие на сайте", "Your friend confirms on the website");
        EN.put("Копировать код комнаты", "Copy room code");
        EN.put("Код скопирован", "Code copied");
        EN.put("Отправить ссылку", "Share link");
        EN.put("Отправить QR", "Share QR");
        EN.put("Начать игру", "Start game");
        EN.put("Игра запущена", "Game started");
        EN.put("Сбор игроков", "Gathering players");
        EN.put("QR недоступен. Отправьте ссылку.", "QR unavailable. Share the link.");
        // Prefix fragment: a count is appended after the translated text, so the trailing space is
        // part of the key.
        EN.put("Мест: ", "Slots: ");
        EN.put("Звук: вкл.", "Sound: on");
        EN.put("Звук: выкл.", "Sound: off");
        EN.put("Связь потеряна", "Connection lost");
        EN.put("Запускаем игру…", "Starting game…");
        EN.put("Можно начинать", "Ready to start");
        // Pieces of a waiting line assembled by concatenation: prefix, number, then one of the two
        // suffixes. Each piece is translated on its own, so the English singular or plural follows
        // whichever Russian suffix was chosen. For example the prefix, 3 and the " игроков" suffix
        // give "Waiting for 3 more players".
        EN.put("Ждём ещё ", "Waiting for ");
        EN.put(" игрока", " more player");
        EN.put(" игроков", " more players");
        EN.put("Все готовы к игре", "Everyone is ready");
        EN.put("Проверяем готовность", "Checking readiness");
        EN.put("Можно начать с теми, кто подключён", "Start with the connected players");
        EN.put("Пригласите друзей по ссылке или QR", "Invite friends by link or QR");
        EN.put("Запуск откроет игру у всех участников", "The game will open for everyone");
        EN.put("Игру запустит создатель комнаты", "The room creator starts the game");
        EN.put("Вернуться в комнату", "Return to room");
        EN.put("Ждём создателя", "Waiting for creator");
        EN.put("Свободно", "Available");
        EN.put("Нет связи", "Offline");
        // Slot and player labels. The comma-led fragments are appended after another label, so the
        // leading comma and space belong to those keys.
        EN.put("Вы · создатель", "You · creator");
        EN.put("Вы", "You");
        EN.put("Создатель", "Creator");
        EN.put("Готов", "Ready");
        EN.put("Место ", "Slot ");
        EN.put("свободно", "available");
        EN.put(", готов", ", ready");
        EN.put(", ожидает", ", waiting");
        // Parts of a shared invitation message. The embedded newlines belong to each key and are
        // kept in the English text, so the joined message keeps its line breaks.
        EN.put("Играем в Generals Zero Hour!\n", "Let's play Generals Zero Hour!\n");
        EN.put("\nКод комнаты: ", "\nRoom code: ");
        EN.put("\nОткройте страницу комнаты и подтвердите участие. Если нужен пароль, попросите его у создателя.", "\nOpen the room page and confirm. Ask the creator for the password if needed.");
        EN.put("Generals · приглашение в комнату", "Generals · room invitation");
        EN.put("Отправить приглашение", "Share invitation");
        EN.put("Нет приложения для отправки. Скопируйте ссылку на сайте.", "No sharing app found. Copy the link on the website.");
        // Uppercase in both languages; t never changes letter case, so each side is stored already
        // capitalized.
        EN.put("MOBSIK PLAY · ПРИГЛАШЕНИЕ", "MOBSIK PLAY · INVITATION");
        EN.put("Откройте QR и подтвердите участие на сайте", "Open the QR and confirm on the website");
        EN.put("Пароль комнаты передаётся отдельно", "Share the room password separately");
        // Ends with a space because further text is appended after translation.
        EN.put("QR приглашения в комнату ", "Room invitation QR ");
        EN.put("Пригласите друга по QR или ссылке.", "Invite a friend by QR or link.");
        EN.put("Пригласить друзей", "Invite friends");
        EN.put("Не удалось подготовить QR. Отправьте ссылку приглашения.", "Could not prepare QR. Share the invitation link.");
        EN.put("QR комнаты Generals", "Generals room QR");
        EN.put("Отправить QR комнаты", "Share room QR");
        // QR scanner and image-picking messages.
        EN.put("Наведите камеру на QR комнаты или личный QR входа с сайта", "Point the camera at a room QR or your personal entry QR");
        EN.put("Закрыть", "Close");
        EN.put("Можно выбрать QR из изображения или ввести код вручную", "Choose a QR image or enter the code manually");
        EN.put("Это не QR комнаты Generals. Наведите камеру на приглашение.", "This is not a Generals room QR. Scan the invitation.");
        EN.put("Камера недоступна. Закройте сканер и выберите QR из картинки.", "Camera unavailable. Close the scanner and choose a QR image.");
        EN.put("Закрыть комнату для всех участников?", "Close the room for everyone?");
        EN.put("Выйти из комнаты?", "Leave the room?");
        EN.put("Остаться", "Stay");
        EN.put("Создайте комнату или введите приглашение.", "Create a room or enter an invitation.");
        EN.put("Установите браузер, чтобы открыть страницу комнаты.", "Install a browser to open the room page.");
        EN.put("Введите ссылку приглашения или код с сайта.", "Enter an invitation link or a code from the website.");
        EN.put("Вы уже в комнате. Сначала завершите текущий сеанс.", "You are already in a room. Finish the current session first.");
        EN.put("Сначала завершите текущую игру через её меню и откройте приложение снова.", "Exit the current game from its menu and reopen the app.");
        EN.put("Понятно", "Got it");
        EN.put("Читаем QR…", "Reading QR…");
        EN.put("Неверное изображение", "Invalid image");
        EN.put("Изображение не прочитано", "Could not read image");
        EN.put("QR не найден. Выберите чёткое изображение или введите код.", "QR not found. Choose a clear image or enter the code.");
        EN.put("Не удалось войти в комнату", "Could not join room");
        EN.put("Открыть журнал", "Open logs");
        // Short in-game instructions. The menu path keeps its two trailing newlines in both
        // languages, and a caller must pass them to get a match.
        EN.put("Перед запуском", "Before you start");
        EN.put("Коллективная игра → Локальная сеть\n\n", "Multiplayer → Local Network\n\n");
        EN.put("Выберите «Создать игру».", "Choose “Create Game”.");
        EN.put("Выберите игру друга и нажмите «Присоединиться», затем «Применить».", "Select your friend's game, tap “Join Game”, then “Accept”.");
        EN.put("Открыть Generals", "Open Generals");
        EN.put("Полная инструкция", "Full guide");
        EN.put("Выйти из комнаты? Если вы создатель, она закроется для всех.", "Leave the room? If you created it, it will close for everyone.");
        // Texts for the app recommendation area.
        EN.put("Предыдущие приложения", "Previous apps");
        EN.put("Следующие приложения", "Next apps");
        EN.put("Подбираем приложения…", "Finding apps…");
        EN.put("Рекомендации сейчас недоступны", "Recommendations are unavailable");
        // Starts with a period and a space because it is appended to another label.
        EN.put(". Открыть страницу игры в браузере", ". Open the game page in a browser");
        EN.put("Открыть каталог", "Open catalog");
        EN.put("Все приложения на сайте AndroidApplications.Store", "All apps on AndroidApplications.Store");
        // Fragments that frame a file name. The name goes between a prefix and a suffix, and each
        // half is translated separately, so only the fragments themselves must match the keys.
        EN.put("Не найден файл ", "Missing file ");
        EN.put(". Восстановите файлы игры.", ". Restore the game files.");
        EN.put("Отличается файл ", "File differs: ");
        EN.put(". Восстановите файлы из загрузчика MOBSIK.", ". Restore files using the MOBSIK launcher.");
        EN.put("Недопустимый путь игрового файла.", "Invalid game file path.");
        EN.put("Слишком много дополнительных файлов. Проверьте папку игры.", "Too many extra files. Check the game folder.");
        EN.put("Не удалось прочитать папку игры.", "Could not read the game folder.");
        EN.put("В папке игры найдена ссылка. Используйте обычные файлы.", "A link was found in the game folder. Use regular files.");
        EN.put("Дождитесь окончания установки игры.", "Wait for the game installation to finish.");
        EN.put("Сначала скачайте файлы игры в загрузчике MOBSIK.", "Download game files in the MOBSIK launcher first.");
        EN.put("Найден дополнительный файл ", "Extra file found: ");
        EN.put(". Для комнаты уберите модификацию из папки игры.", ". Remove this modification to join a room.");
        EN.put("Изменён файл ", "Modified file: ");
        EN.put("Движок игры", "Game engine");
        // Game-folder messages. The "Choose" sentence is split so that a folder name can be placed
        // between its two halves.
        EN.put("Для комнаты выберите папку GameData из загрузчика MOBSIK в настройках игры.", "Select the MOBSIK launcher's GameData folder in settings to join a room.");
        EN.put("Проверьте путь к файлам игры в настройках.", "Check the game folder in settings.");
        EN.put("В настройках выбрана другая папка игры. Выберите ", "A different game folder is selected. Choose ");
        EN.put(" из загрузчика MOBSIK.", " from the MOBSIK launcher.");
        // Main screen, invitation entry and join-flow texts.
        EN.put("Назад", "Back");
        EN.put("Играть с друзьями", "Play with friends");
        // The en dash in the range is not touched by the dash replacement in t, which only
        // converts em dashes.
        EN.put("По интернету · 2–8 игроков", "Online · 2–8 players");
        EN.put("Создать комнату", "Create room");
        EN.put("Создать комнату на сайте", "Create a room on the website");
        EN.put("Открыть приглашение", "Open invitation");
        EN.put("Ссылка или личный код", "Link or personal code");
        EN.put("Вставьте ссылку или введите код", "Paste a link or enter a code");
        EN.put("Ссылка приглашения или личный код входа", "Invitation link or personal entry code");
        EN.put("Продолжить", "Continue");
        EN.put("Участие подтверждается на сайте", "Confirm participation on the website");
        EN.put("Войти по QR", "Join by QR");
        EN.put("Сканировать QR", "Scan QR");
        EN.put("QR из изображения", "QR from image");
        EN.put("Создайте комнату или введите код друга.", "Create a room or enter your friend's code.");
        EN.put("Дождитесь завершения текущей игры или проверки.", "Wait for the current game or check to finish.");
        EN.put("Откройте комнату заново.", "Reopen the room.");
        EN.put("Проверяем файлы игры…", "Checking game files…");
        EN.put("Проверяем: ", "Checking: ");
        EN.put("Не удалось проверить файлы. Повторите вход.", "Could not check files. Try joining again.");
        EN.put("Сначала завершите текущую игру.", "Finish the current game first.");
        EN.put("Подключаемся…", "Connecting…");
        EN.put("Нужен защищённый адрес сервера.", "A secure server address is required.");
        // Player list fragments appended after names. The leading spaces and the check mark belong
        // to the keys.
        EN.put("Свободное место", "Available slot");
        EN.put(" (вы)", " (you)");
        EN.put(" · создатель", " · creator");
        EN.put("  ✓ Готов", "  ✓ Ready");
        EN.put("  · Не готов", "  · Not ready");
        EN.put("Все готовы. Запускаем игру…", "Everyone is ready. Starting game…");
        EN.put("Можно начинать. Создатель запускает игру.", "Ready. The creator can start the game.");
        // Pieces of a player count line: prefix, count, " из ", capacity, then the closing
        // fragment. Joining the translated pieces with 2 and 4 gives "Players: 2 of 4. Invite
        // friends."
        EN.put("Игроков: ", "Players: ");
        EN.put(" из ", " of ");
        EN.put(". Пригласите друзей.", ". Invite friends.");
        EN.put("Все собрались. Подтвердите готовность.", "Everyone has joined. Confirm readiness.");
        EN.put("Комната готова. Запускаем игру…", "Room ready. Starting game…");
        EN.put("Комната недоступна.", "Room unavailable.");
        EN.put("Сервер прислал некорректный ответ.", "Invalid server response.");
        EN.put("Некорректные данные комнаты.", "Invalid room data.");
        EN.put("Некорректный адрес игрока.", "Invalid player address.");
        EN.put("Соединение не успевает за игрой. Создайте новую комнату.", "The connection cannot keep up. Create a new room.");
        EN.put("Связь потеряна. Проверьте интернет и вернитесь в комнату.", "Connection lost. Check your internet and return to the room.");
        EN.put("Комната закрыта. Откройте новое приглашение.", "Room closed. Open a new invitation.");
        EN.put("Связь потеряна. Вернитесь в комнату.", "Connection lost. Return to the room.");
        EN.put("Дождитесь друга в комнате.", "Wait for a friend to join.");
        EN.put("Не удалось выбрать проверенные файлы игры.", "Could not select the verified game files.");
        EN.put("Соединение слишком медленное. Создайте новую комнату.", "The connection is too slow. Create a new room.");
        // Step-by-step guide texts, one heading and one body per step.
        EN.put("Как играть с друзьями", "How to play with friends");
        EN.put("1. Подготовьте игру", "1. Prepare the game");
        EN.put("Установите игру и дождитесь загрузки файлов. У всех участников должна быть одинаковая версия.", "Install the game and wait for the files to download. Everyone needs the same version.");
        EN.put("2. Создайте комнату", "2. Create a room");
        EN.put("Нажмите «С друзьями» → «Создать комнату». Выберите от 2 до 8 игроков. Отправьте друзьям ссылку или QR.", "Tap “Play with friends” → “Create room”. Choose 2 to 8 players. Share a link or QR.");
        EN.put("3. Подтвердите участие", "3. Confirm participation");
        EN.put("Каждый игрок открывает страницу комнаты на сайте и нажимает «Подтвердить участие и открыть игру». Сначала входит создатель.", "Each player opens the room page and taps “Confirm and open game”. The creator joins first.");
        EN.put("4. Соберитесь в комнате", "4. Gather in the room");
        EN.put("Когда подключились хотя бы двое, создатель может нажать «Начать игру». Пустые места закроются автоматически.", "With at least two players connected, the creator can tap “Start game”. Empty slots close automatically.");
        EN.put("5. Начните матч", "5. Start the match");
        EN.put("В Generals откройте «Коллективная игра» → «Локальная сеть». Создатель создаёт игру и выбирает карту. Друзья присоединяются и нажимают «Применить», затем создатель запускает матч.", "In Generals, open “Multiplayer” → “Local Network”. The host creates a game and picks a map. Friends join and tap “Accept”. The host then starts the match.");
        // Video guide texts. The English subtitle adds that the video is in Russian, so this entry
        // is not a word-for-word pair.
        EN.put("Видеоинструкция", "Video guide");
        EN.put("Показан весь путь: от комнаты до матча", "From room to match · Russian video");
        EN.put("▶  Смотреть видео", "▶  Watch video");
        // Its em dash comes out as a hyphen in Russian mode too, because t replaces em dashes
        // after the lookup.
        EN.put("Пауза и перемотка — нажмите на видео", "Tap the video to pause or seek");
        EN.put("Продолжить видео", "Resume video");
        EN.put("↻  Смотреть ещё раз", "↻  Watch again");
        EN.put("Можно вернуться в комнату и начать игру", "Return to the room to start playing");
        EN.put("Повторить загрузку видео", "Retry video");
        EN.put("Видео не загрузилось. Проверьте интернет и повторите.", "Video unavailable. Check your internet and retry.");
        EN.put("Загружаем видео…", "Loading video…");
        EN.put("Комната закрыта", "Room closed");
        EN.put("Запуск через", "Starting in");
        // Names the language currently shown, so each side labels its own language rather than
        // translating the other.
        EN.put("РУССКАЯ ВЕРСИЯ", "ENGLISH VERSION");
        EN.put("Игра запустится автоматически", "The game will start automatically");
        EN.put("Можно свернуть приложение - загрузка продолжится.", "You can leave the app - the download will continue.");
        EN.put("Похожие приложения", "Similar apps");
        EN.put("Кампания • Схватка • Поединок", "Campaign • Skirmish • Multiplayer");
        EN.put("Ваш штаб готовится к бою", "Your headquarters is getting ready");
        EN.put("Не удалось открыть лаунчер: ", "Could not open launcher: ");
        EN.put("Доступно обновление", "Update available");
        EN.put("Generals: Zero Hour\nНовая версия: ", "Generals: Zero Hour\nNew version: ");
        EN.put("Обновить", "Update");
        EN.put("Установите браузер для загрузки обновления", "Install a browser to download the update");
        EN.put("Позже", "Later");
        EN.put("Проверяем игру", "Checking game");
        EN.put("Проверка установленных файлов", "Checking installed files");
        EN.put("Скачать игру", "Download game");
        // Format pattern with two placeholders. It has to be translated before String.format,
        // because a formatted string contains numbers and no longer equals the key. Translated in
        // English mode and formatted with 1.5 and 3.0 under a locale that uses a decimal point, it
        // gives "Archive: 1.50 GB. Installation needs 3.0 GB of free space."
        EN.put("Архив %.2f ГБ. Для установки нужно %.1f ГБ свободного места.", "Archive: %.2f GB. Installation needs %.1f GB of free space.");
        EN.put("Не удалось проверить файлы", "Could not check files");
        EN.put("Подготовка приостановлена", "Preparation paused");
        EN.put("Распаковываем игру", "Unpacking game");
        // Suffix placed after a percentage number; the percent sign opens the key, so the number
        // goes in front of it.
        EN.put("% • Проверяем каждый файл", "% • Checking each file");
        EN.put("Подготовка файлов", "Preparing files");
        EN.put("Проверяем архив", "Checking archive");
        EN.put("Проверка целостности перед установкой", "Checking integrity before installation");
        EN.put("Подготавливаем игру", "Preparing game");
        EN.put("Это займёт немного времени", "This will take a moment");
        EN.put("Открыть комнаты", "Open rooms");
        // Unit suffixes for seconds, speed and minutes. Keys this short only match when passed
        // exactly, including the leading space or slash.
        EN.put(" с", " s");
        EN.put("Запускаем игру", "Starting game");
        EN.put("Повторить", "Retry");
        EN.put("Скачиваем игру", "Downloading game");
        EN.put(" загружено", " downloaded");
        EN.put("/с", "/s");
        EN.put("Определяем скорость…", "Measuring speed…");
        EN.put(" мин", " min");
        // Size patterns, translated first and then formatted in the same way as the archive
        // pattern above.
        EN.put("%.2f ГБ", "%.2f GB");
        EN.put("%.1f МБ", "%.1f MB");
        EN.put("Настройки", "Settings");
        // Storage, resource and preparation failure messages.
        EN.put("Хранилище планшета недоступно", "Device storage unavailable");
        EN.put("Не удалось создать папку ресурсов", "Could not create resource folder");
        EN.put("Не удалось установить ресурсы игры", "Could not install game resources");
        EN.put("Загрузка Generals", "Generals download");
        EN.put("Подготовка загрузки", "Preparing download");
        EN.put("Не удалось восстановить файлы игры", "Could not restore game files");
        // Single-placeholder pattern for the missing free space, in gigabytes, formatted after
        // translation.
        EN.put("Для установки нужно ещё %.1f ГБ свободного места. Освободите память и повторите.", "Installation needs %.1f GB more space. Free up storage and retry.");
        EN.put("Файлы игры пока недоступны на сайте. Повторите позже.", "Game files are unavailable. Try again later.");
        EN.put("Сайт не передал ссылку на архив игры", "The website did not provide an archive link");
        EN.put("Некорректный ответ сайта", "Invalid website response");
        EN.put("Распаковка игровых файлов", "Unpacking game files");
        EN.put("Игра готова", "Game ready");
        EN.put("Не удалось подготовить игру. Повторите попытку.", "Could not prepare the game. Please retry.");
        EN.put("Распаковываем Generals", "Unpacking Generals");
        EN.put("Проверяем файлы Generals", "Checking Generals files");
        EN.put("Скачиваем Generals", "Downloading Generals");
        EN.put("Нажмите, чтобы открыть лаунчер", "Tap to open the launcher");
        EN.put("Не удалось сбросить повреждённую загрузку", "Could not reset the damaged download");
        EN.put("Ссылка на файл должна использовать HTTPS", "The file link must use HTTPS");
        // Shares its English text with an earlier, longer Russian key, so the reverse table keeps
        // only one of the two for that English input.
        EN.put("Сайт не передал ссылку на архив", "The website did not provide an archive link");
        // Split around an HTTP status code placed between this fragment and the next. The two
        // translated fragments around 503 give "The website cannot serve the file (HTTP 503). Try
        // again later."
        EN.put("Сайт временно не отдаёт файл (HTTP ", "The website cannot serve the file (HTTP ");
        EN.put("). Повторите позже.", "). Try again later.");
        EN.put("Сервер вернул неверную часть архива", "The server returned the wrong archive segment");
        EN.put("На сайте находится другой архив. Ожидается пакет Generals v1.", "The archive has changed. The Generals v1 package is required.");
        EN.put("Размер архива превышает ожидаемый", "The archive exceeds its expected size");
        // Em dash in the key. t matches it exactly as written and only afterwards turns the em
        // dash in its output into a hyphen.
        EN.put("Связь прервалась. Нажмите «Повторить» — загрузка продолжится.", "Connection interrupted. Tap “Retry” to resume the download.");
        EN.put("Сайт возвращает слишком много перенаправлений", "Too many redirects from the website");
        EN.put("Повреждённый архив не удалось удалить", "Could not delete the damaged archive");
        EN.put("Архив не прошёл проверку. Нажмите «Повторить» для новой загрузки.", "Archive check failed. Tap “Retry” to download it again.");
        // Same English as an earlier key with different Russian wording, so the reverse lookup for
        // "Could not restore game files" yields only one of the two Russian phrasings.
        EN.put("Не удалось восстановить игровые файлы", "Could not restore game files");
        EN.put("Не удалось создать папку игры", "Could not create the game folder");
        EN.put("Состав архива не соответствует игре", "Archive contents do not match the game");
        EN.put("Недопустимый путь в архиве", "Invalid archive path");
        EN.put("Повреждённый файл игры", "Damaged game file");
        EN.put("Не прошёл проверку файл ", "File check failed: ");
        EN.put("В архиве не хватает игровых файлов", "Game files are missing from the archive");
        EN.put("Не удалось сохранить предыдущие файлы", "Could not save previous files");
        // GameData.previous is a folder name and stays the same in both languages.
        EN.put("Не удалось завершить установку; предыдущие файлы сохранены в GameData.previous", "Could not finish installation. Previous files are saved in GameData.previous");
        EN.put("Не удалось завершить установку", "Could not finish installation");
        EN.put("Не удалось прочитать временные файлы", "Could not read temporary files");
        EN.put("Не удалось очистить временные файлы", "Could not remove temporary files");
        EN.put("Загрузка приостановлена. Нажмите «Продолжить».", "Download paused. Tap “Continue”.");
        EN.put("Вернуться в начавшийся матч пока нельзя. Создайте новую комнату.", "Rejoining a running match is not supported yet. Create a new room.");
        EN.put("Закрыть игру", "Close game");
        // Last entry. The reverse table is built right after this block of puts, so an entry has
        // to be added before the loop to reach RU as well.
        EN.put("Установите браузер.", "Install a browser.");
        // Reverse lookup: English text back to its Russian key.
        for (final Map.Entry<String, String> entry : EN.entrySet()) RU.put(entry.getValue(), entry.getKey());
    }

    /**
     * Resolves a stored preference to "ru" or "en". An explicit "ru" or "en" wins, and any other
     * value, including empty or null, defers to the system language, where only "ru" in any letter
     * case gives Russian. For example ("", "RU") gives "ru", ("en", "ru") gives "en", and ("de",
     * null) gives "en".
     */
    static String effective(final String preference, final String systemLanguage) {
        // Comparing on the literal means a null preference simply fails to match. The check is
        // case-sensitive, so a preference of "RU" falls through to the system language.
        if ("ru".equals(preference) || "en".equals(preference)) return preference;
        return "ru".equalsIgnoreCase(systemLanguage) ? "ru" : "en";
    }
    /**
     * Stores the value as given, without checking it; null clears the choice and brings back the
     * locale fallback.
     */
    static void language(final String value) { language = value; }
    /**
     * Works out the active language the same way t does and compares it with "ru". While no
     * language is set, Locale.getDefault is read on each call, so a locale change takes effect at
     * once.
     */
    static boolean russian() { return "ru".equals(language == null ? effective("", Locale.getDefault().getLanguage()) : language); }
    // Accepts Russian or English text and returns it in the active language.
    static String t(final String text) {
        // A stored language wins. Otherwise effective, given an empty preference, reduces to the
        // device locale's language.
        final String active = language == null ? effective("", Locale.getDefault().getLanguage()) : language;
        // Turns the input into its Russian key: English text found in RU becomes Russian, while
        // Russian and unknown text pass through unchanged. For example "Retry" becomes
        // "Повторить".
        final String key = RU.getOrDefault(text, text);
        // Russian mode returns the key. English mode looks the key up in EN and falls back to the
        // key, so text found in neither table comes back as passed. For example "Повторить" with
        // language "en" misses in RU, stays as the key and maps to "Retry". Em dashes are then
        // replaced by hyphens in both languages. A null text makes both lookups hand back null,
        // which then throws NullPointerException at replace.
        return ("ru".equals(active) ? key : EN.getOrDefault(key, key)).replace('—', '-');
    }
}
