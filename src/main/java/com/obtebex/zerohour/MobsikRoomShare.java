/*
 * Shares a room invitation through the Android share chooser, either as a text caption or as a PNG
 * card carrying a QR code. The card is written under the cache directory and exposed through a
 * FileProvider URI. Both QR paths first require the URL to parse, without debug origins, to
 * exactly "room:" plus the given code. The dialog form shows the card with two buttons that reuse
 * link and sendImage.
 */
package com.obtebex.zerohour;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

/** Builds and shares room invitations as text or QR images */
final class MobsikRoomShare {
  private MobsikRoomShare() {}

  /**
   * Text and image shares both use this caption, so each carries the URL and the room code.
   */
  private static String caption(String url, String code) {
    return MobsikText.t("Играем в Generals Zero Hour!\n") + url
        + MobsikText.t("\nКод комнаты: ") + code
        + MobsikText.t("\nОткройте страницу комнаты и подтвердите участие. Если нужен пароль, попросите его у создателя.");
  }

  static void link(Activity activity, String url, String code) {
    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, MobsikText.t("Generals · приглашение в комнату"))
        .putExtra(Intent.EXTRA_TEXT, caption(url, code));
    send(activity, send, MobsikText.t("Отправить приглашение"));
  }

  /**
   * If no app can take the intent, the user gets a notice instead of an ActivityNotFoundException.
   */
  private static void send(Activity activity, Intent send, String title) {
    try {
      activity.startActivity(Intent.createChooser(send, title));
    } catch (ActivityNotFoundException missing) {
      MobsikDialog.notice(activity, MobsikText.t("Нет приложения для отправки. Скопируйте ссылку на сайте."));
    }
  }

  static Bitmap preview(String url, String code) throws Exception {
    // The comparison is case-sensitive: a URL ending in #room=AB12… with code "ab12…" throws.
    if (!("room:" + code).equals(MobsikRoomInvitation.parse(url, false)))
      throw new IllegalArgumentException("Not a public invitation");
    // The margin hint sets a 4-module quiet zone; the matrix is 512×512, so every index read in
    // the loop below exists.
    BitMatrix m = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 512, 512,
        Collections.singletonMap(EncodeHintType.MARGIN, 4));
    int[] pixels = new int[512 * 512];
    for (int y = 0; y < 512; y++) {
      int row = y * 512;
      // Pixels are row-major with stride 512, the layout createBitmap reads.
      for (int x = 0; x < 512; x++) pixels[row + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
    }
    return Bitmap.createBitmap(pixels, 512, 512, Bitmap.Config.ARGB_8888);
  }

  static void sendQR(Activity activity, String url, String code) {
    showQR(activity, url, code, true);
  }

  static void showQR(Activity activity, String url, String code) {
    showQR(activity, url, code, false);
  }

  private static void showQR(Activity activity, String url, String code, boolean sendDirectly) {
    // On a mismatch this returns silently, with no dialog or notice.
    if (!("room:" + code).equals(MobsikRoomInvitation.parse(url, false))) return;
    try {
      // The QR sits at x = (1024 − 768) / 2 = 128 and y = 180, ending at 948, so the code text at
      // baseline 1010 falls below it.
      int qrSize = 768, width = 1024, height = 1200;
      BitMatrix m = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, qrSize, qrSize,
          Collections.singletonMap(EncodeHintType.MARGIN, 4));
      Bitmap card = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(card);
      canvas.drawColor(Color.WHITE);
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(0xFF172010);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTypeface(Typeface.DEFAULT_BOLD);
      paint.setTextSize(55f);
      canvas.drawText("GENERALS ZERO HOUR", width / 2f, 82f, paint);
      paint.setTextSize(32f);
      canvas.drawText(MobsikText.t("GAMEHUB · ПРИГЛАШЕНИЕ"), width / 2f, 136f, paint);
      int[] pixels = new int[qrSize * qrSize];
      for (int y = 0; y < qrSize; y++) {
        int row = y * qrSize;
        for (int x = 0; x < qrSize; x++) pixels[row + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
      }
      // The stride equals qrSize because the pixel array holds exactly one QR row per qrSize
      // entries.
      card.setPixels(pixels, 0, qrSize, (width - qrSize) / 2, 180, qrSize, qrSize);
      paint.setTextSize(42f);
      canvas.drawText(code, width / 2f, 1010f, paint);
      paint.setTypeface(Typeface.DEFAULT);
      paint.setTextSize(29f);
      canvas.drawText(MobsikText.t("Откройте QR и подтвердите участие на сайте"), width / 2f, 1070f, paint);
      canvas.drawText(MobsikText.t("Пароль комнаты передаётся отдельно"), width / 2f, 1120f, paint);
      File directory = new File(activity.getCacheDir(), "room-invites");
      // Failing to create the directory throws into the catch below, which logs it and suggests
      // the link instead.
      if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create invitation cache");
      // The check above limits the code to 16 hex digits, so the name has no path separators.
      // Sharing the same room again overwrites the same file.
      File image = new File(directory, "Generals-room-" + code + ".png");
      try (FileOutputStream output = new FileOutputStream(image)) {
        if (!card.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("Cannot encode invitation");
      }
      // The authority is the package name plus ".fileprovider", so it follows the installed
      // package.
      Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", image);
      if (sendDirectly) {
        sendImage(activity, uri, url, code);
        return;
      }
      float density = activity.getResources().getDisplayMetrics().density;
      // The preview height is min(220 dp, 35% of screen height) in pixels: with density 2 and a
      // 500 dp screen, min(220, 175) × 2 = 350 px.
      int padding = (int) (density * 16f), qrViewSize = (int) (
          Math.min(220f, activity.getResources().getConfiguration().screenHeightDp * 0.35f) * density);
      LinearLayout body = new LinearLayout(activity);
      body.setOrientation(LinearLayout.VERTICAL);
      body.setPadding(padding, 0, padding, padding);
      ImageView imageView = new ImageView(activity);
      imageView.setImageBitmap(card);
      imageView.setAdjustViewBounds(true);
      imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      imageView.setContentDescription(MobsikText.t("QR приглашения в комнату ") + code);
      // -1 is MATCH_PARENT, so the image spans the padded dialog width at the fixed height.
      body.addView(imageView, new LinearLayout.LayoutParams(-1, qrViewSize));
      TextView quiet = new TextView(activity);
      quiet.setText(MobsikText.t("Пригласите друга по QR или ссылке."));
      quiet.setTextColor(0xFFC2CDC5);
      quiet.setPadding(0, padding, 0, 0);
      body.addView(quiet);
      MobsikDialog dialog = new MobsikDialog.Builder(activity)
          .setTitle(MobsikText.t("Пригласить друзей"))
          .setView(body)
          .setPositiveButton(MobsikText.t("Отправить QR"), null)
          .setNeutralButton(MobsikText.t("Отправить ссылку"), null).create();
      // Click handlers replace the null listeners given to the builder once the dialog is shown,
      // and neither handler dismisses it.
      dialog.setOnShowListener(created -> {
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(clicked -> link(activity, url, code));
        // The QR button shares the file already written above rather than rendering it again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(clicked -> sendImage(activity, uri, url, code));
      });
      dialog.show();
    } catch (Exception error) {
      Log.w("GeneralsRooms", "Cannot prepare invitation QR", error);
      MobsikDialog.notice(activity, MobsikText.t("Не удалось подготовить QR. Отправьте ссылку приглашения."));
    }
  }

  private static void sendImage(Activity activity, Uri uri, String url, String code) {
    Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_TEXT, caption(url, code))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // The read grant flag covers URIs in the intent's ClipData, so setting ClipData lets the
    // chosen app open the image.
    send.setClipData(ClipData.newUri(activity.getContentResolver(),
        MobsikText.t("QR комнаты Generals"), uri));
    send(activity, send, MobsikText.t("Отправить QR комнаты"));
  }
}
