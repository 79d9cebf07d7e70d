/*
 * Turns the rejection codes the room server sends into user-facing messages, in Russian or English
 * as MobsikText.russian() selects.
 */
package com.obtebex.zerohour;

final class MobsikLanText {
    /**
     * Both texts are built by the caller; only the choice depends on the language setting.
     */
    static String t(String ru, String en) {
        return MobsikText.russian() ? ru : en;
    }

    static String error(String code) {
        switch (code) {
            case "files_engine":
                return t("Разные версии движка. Установите одинаковый APK на оба устройства.",
                        "Different engine versions. Install the same APK on both devices.");
            case "files_runtime": return t("Разные модификации или настройки файлов. Восстановите файлы игры.", "Different game modifications. Restore game files.");
            case "files_data": return t("Разные игровые архивы. Восстановите файлы в загрузчике.", "Different game archives. Restore game files in the launcher.");
            case "files_maps": return t("Наборы карт отличаются. Установите одинаковые карты.", "Map sets differ. Install the same maps on both devices.");
            case "started": return t("Игра уже началась. Дождитесь новой комнаты.", "The match has started. Wait for a new room.");
            case "full": return t("Комната заполнена. Попросите создателя добавить места.", "Room is full. Ask the host to add seats.");
            // Also covers "invitation", "closed" and any unknown code.
            default: return t("Приглашение устарело или комната закрыта. Найдите её заново.", "Invitation expired or room closed. Find the room again.");
        }
    }
}
