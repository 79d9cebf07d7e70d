/*
 * Turns a failed room join into a short snake_case failure code and builds log-friendly transport
 * and disconnect descriptions. A well-formed server code is preferred, and the server's
 * human-readable message is looked up only as a fallback.
 */
package com.obtebex.zerohour;

/** Maps room join failures to short failure codes */
final class MobsikRoomFailure {

  static String code(String serverCode, String httpMessage) {
    // A server code is taken as is only when it has 1–64 lowercase letters, digits or underscores
    // and is not the generic "room_rejected", so a generic code can still be refined from the
    // message.
    if (serverCode != null && serverCode.matches("[a-z0-9_]{1,64}") && !serverCode.equals("room_rejected")) {
      return serverCode;
    }
    if (httpMessage == null) return "room_rejected";
    // Messages must match exactly, so any change in wording or punctuation falls through to
    // "room_rejected".
    switch (httpMessage) {
      case "Это устройство уже в комнате.": return "device_already_joined";
      case "Создатель уже подключён.": return "host_already_joined";
      case "Код уже использован. Вернитесь на страницу комнаты.": return "ticket_used";
      case "Код входа истёк. Подтвердите участие на сайте заново.": return "ticket_expired";
      case "Комната закрыта или заполнена.": return "room_unavailable";
      case "Дождитесь подключения создателя, затем повторите вход.": return "host_not_connected";
      case "Нужны хотя бы два готовых игрока.": return "players_not_ready";
      case "Игра уже запущена.": return "game_started";
      case "Не удалось определить устройство.": return "device_invalid";
      default: return "room_rejected";
    }
  }

  /** Describes a transport failure by exception class name and HTTP status only */
  static String transport(Throwable exception, int http) {
    String name = exception == null ? "Unknown" : exception.getClass().getSimpleName();
    // An anonymous exception class has an empty simple name, which fails this pattern and is
    // reported as "Unknown".
    if (!name.matches("[A-Za-z0-9_]{1,64}")) name = "Unknown";
    // A status outside 100–599, such as 0 when no response arrived, is left out: an IOException
    // with http 0 gives "cause=IOException".
    return "cause=" + name + (http >= 100 && http <= 599 ? " http=" + http : "");
  }

  static String disconnectStatus(String status, String fallback) {
    // An empty status counts as missing, the same as null.
    return status != null && !status.isEmpty() ? status : fallback;
  }
}
