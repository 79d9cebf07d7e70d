/*
 * Joins multiplayer rooms: builds a full-screen stack of background art, an invitation entry view
 * and a room lobby view, showing whichever fits the room client's state. Invitations come from the
 * launching intent, typed text, the QR scanner or a picked image, and all pass through accept,
 * which sends LAN invitations to the LAN activity, room codes to the website and tickets into
 * connect. The shared room client holds the connection state, and while the activity is resumed
 * its listener calls render, which switches views, shows each new error once and starts the game
 * when launch is approved. The draft, pending ticket and last shown error survive recreation
 * through saved state.
 */
package com.obtebex.zerohour;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.zxing.RGBLuminanceSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class MobsikRoomActivity extends Activity {
/**
 * Process-wide room client; its fields (connected, code, status, errorDetail, and others) are read
 * on every render.
 */
private final MobsikRoomClient room=MobsikRoomClient.INSTANCE;
private MobsikRoomLobbyView roomView;
private MobsikRoomEntryView entryView;
private EditText invite;
/**
 * Stops render from starting the game twice when several updates arrive after approval; reset only
 * when beginGame throws.
 */
private boolean launching;
/**
 * Error detail already shown in a dialog, so each distinct error pops up once; render clears it
 * while connecting, so a retry failing with the same text is shown again.
 */
private String shownError="";
/**
 * Language the views were built in; onResume compares it with the current one and recreates when
 * they differ.
 */
private String renderedLanguage;
/**
 * Wraps the context so resources resolve in the saved language rather than the system one.
 */
@Override protected void attachBaseContext(Context base){super.attachBaseContext(LocaleHelper.wrap(base));}
@Override public void onCreate(Bundle saved){
 super.onCreate(saved);
	MobsikDiagnosticBrowser.prepare(this);
 renderedLanguage=LocaleHelper.effectiveLanguage(this);
 room.initialize(this);
 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
 getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
 getWindow().getAttributes().layoutInDisplayCutoutMode=WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
 FrameLayout root=new FrameLayout(this);
 root.setBackgroundColor(0xff071008);
 // Missing artwork is only logged; the dark root background stays in its place.
 try(InputStream in=getAssets().open("launcher/generals-background.png")){
  ImageView art=new ImageView(this); art.setImageBitmap(BitmapFactory.decodeStream(in)); art.setScaleType(ImageView.ScaleType.CENTER_CROP);
  art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
  root.addView(art,new FrameLayout.LayoutParams(-1,-1));
 }catch(IOException e){Log.w("GeneralsRooms","Room artwork unavailable",e);}
 // Request code 72 is the camera scanner and 73 the image picker; onActivityResult tells the two
 // results apart by these codes.
 entryView=new MobsikRoomEntryView(this,()->openSite(site()),()->openSite(site()+"#rooms"),
    this::accept,()->startActivityForResult(new Intent(this,MobsikQrScannerActivity.class),72),
    ()->startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
    .addCategory(Intent.CATEGORY_OPENABLE),73),
		()->openSite("https://apps.example/"),
		()->openSite("https://t.me/example_channel"),this::onBackPressed,
		this::changeLanguage,
		()->startActivity(new Intent(this,MobsikLanActivity.class)));
 invite=entryView.invitation(); root.addView(entryView,new FrameLayout.LayoutParams(-1,-1));
 roomView=new MobsikRoomLobbyView(this,()->openSite(site()+"#rooms"),()->openSite("https://t.me/example_channel"),this::leaveRoom,this::playOrReconnect,this::invitation);
 roomView.setVisibility(View.GONE); root.addView(roomView,new FrameLayout.LayoutParams(-1,-1));
 // From Android R, padding follows the system bars and cutout, and the bottom uses the keyboard
 // height when it is larger, so fields stay above it. Older versions treat a bottom inset over 100
 // dp as an open keyboard, e.g. more than 300 px at density 3.
 if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)root.setOnApplyWindowInsetsListener((v,in)->{Insets bars=in.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());int requiredBottom=bars.bottom;if(in.isVisible(WindowInsets.Type.ime()))requiredBottom=Math.max(requiredBottom,in.getInsets(WindowInsets.Type.ime()).bottom);v.setPadding(bars.left,bars.top,bars.right,requiredBottom);entryView.keyboard(in.isVisible(WindowInsets.Type.ime()));return in;});
		else root.setOnApplyWindowInsetsListener((v,in)->{int bottom=in.getSystemWindowInsetBottom();v.setPadding(in.getSystemWindowInsetLeft(),in.getSystemWindowInsetTop(),in.getSystemWindowInsetRight(),bottom);entryView.keyboard(bottom>100*getResources().getDisplayMetrics().density);return in;});
 setContentView(root);
 // Only a fresh start reads the intent; after recreation the saved draft is restored instead, so
 // the same invitation is not accepted twice.
 if(saved==null)readInvitation(getIntent());else{invite.setText(saved.getString("invitationDraft",""));pendingTicket=saved.getString("pendingTicket","");shownError=saved.getString("shownError","");}
}
/**
 * Choosing the current tag does nothing; otherwise the tag is saved, game text prepared and the
 * activity recreated.
 */
private void changeLanguage(String languageTag){
	String oldCode=LocaleHelper.getSavedLanguageTag(this);
	if(oldCode.equals(languageTag))return;
	LocaleHelper.setSavedLanguageTag(this,languageTag);
	// If the game text cannot be prepared, the old tag is saved again, so the stored language
	// matches the text in use.
	try{LocaleHelper.prepareGameText(this); recreate();}
	catch(IOException e){
		LocaleHelper.setSavedLanguageTag(this,oldCode);
		MobsikDiagnostics.record(this,"language_save_failed",e.getClass().getSimpleName());
		MobsikDialog.notice(this,MobsikText.t("Не удалось сохранить язык. Повторите попытку."));
	}
}
@Override protected void onSaveInstanceState(Bundle out){out.putString("invitationDraft",invite.getText().toString());out.putString("pendingTicket",pendingTicket);out.putString("shownError",shownError);super.onSaveInstanceState(out);}
/**
 * Slot 1 gets the close-for-everyone wording; confirming closes the room and resets the status
 * before redrawing.
 */
private void leaveRoom(){MobsikDialog.Builder alert=new MobsikDialog.Builder(this).setMessage(MobsikText.t(room.slot==1?"Закрыть комнату для всех участников?":"Выйти из комнаты?"));alert.setNegativeButton(MobsikText.t("Остаться"),null);alert.setPositiveButton(MobsikText.t("Выйти"),(d,w)->{room.close();room.status=MobsikText.t("Создайте комнату или введите приглашение.");render();});alert.show();}
/**
 * While disconnected it reconnects when the client allows it, or else opens the room page; only a
 * connected room launches.
 */
private void playOrReconnect(){if(!room.connected){if(room.canReconnect())room.reconnect();else openSite(invitation());return;}room.launch();}
/**
 * Ticket taken from the last accepted invitation; connect passes it to the client, and it is kept
 * across recreation.
 */
private String pendingTicket="";
/**
 * English adds an "en/" path segment; any other language uses the base path.
 */
private String site(){String language="en".equals(LocaleHelper.effectiveLanguage(this))?"en/":"";return "https://multiplayer.apps.example/"+language+"games/generals-zero-hour/";}
private String invitation(){return site()+"#room="+room.code;}
private void openSite(String url){MobsikDiagnosticBrowser.open(this,url,()->{room.status=MobsikText.t("Установите браузер, чтобы открыть страницу комнаты.");render();});}
/**
 * The entry_token extra is used only if it fits one of the two accepted formats and the data URI
 * has scheme generalsmobsik and host enter; it is then rebuilt as an invitation with the token
 * after '#'. Otherwise any data URI is accepted as text, and an intent without one does nothing.
 */
private void readInvitation(Intent data){String entryToken=data.getStringExtra("entry_token");Uri uri=data.getData();if(entryToken!=null&&entryToken.matches("(?:[a-f0-9]{48}|G[A-Z2-7]{12})")&&uri!=null&&"generalsmobsik".equals(uri.getScheme())&&"enter".equals(uri.getHost())){accept("generalsmobsik://enter#"+entryToken);return;}if(uri!=null)accept(uri.toString());}
/**
 * LAN invitations are checked first and refused while a room session is active. A "room:" result
 * opens the site at the code after those five characters; any other result loses its first six
 * characters and becomes pendingTicket. An empty parse shows the hint on both the field and the
 * status line.
 */
private void accept(String text){if(MobsikLanProtocol.parse(text)!=null){if(room.connected||room.nativeMode)MobsikDialog.notice(this,MobsikText.t("Вы уже в комнате. Сначала завершите текущий сеанс."));else startActivity(new Intent(this,MobsikLanActivity.class).putExtra("lan_invite",text));return;}String parsed=MobsikRoomInvitation.parse(text,false);if(parsed.isEmpty()){String message=MobsikText.t("Введите ссылку приглашения или код с сайта.");invite.setError(message);entryView.status(message);return;}invite.clearFocus();((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(invite.getWindowToken(),0);if(parsed.startsWith("room:"))openSite(site()+"#room="+parsed.substring(5));else if(room.connected||room.nativeMode){room.status=MobsikText.t("Вы уже в комнате. Сначала завершите текущий сеанс.");render();}else{pendingTicket=parsed.substring(6);connect();}}
/**
 * Refused while a room game runs that cannot enter rooms. The device id must be 32 lowercase hex
 * characters; a dashless UUID fits this and is stored in this activity's preferences, so later
 * connections reuse it.
 */
private void connect(){if(GeneralsZHActivity.roomGameRunning&&!GeneralsZHActivity.canEnterRooms()){new MobsikDialog.Builder(this).setMessage(MobsikText.t("Сначала завершите текущую игру через её меню и откройте приложение снова.")).setPositiveButton(MobsikText.t("Понятно"),null).show();return;}String id=getPreferences(MODE_PRIVATE).getString("device","");if(!id.matches("[a-f0-9]{32}")){id=UUID.randomUUID().toString().replace("-","");getPreferences(MODE_PRIVATE).edit().putString("device",id).apply();}room.connect(pendingTicket,id);}
/**
 * setIntent keeps getIntent pointing at the newest invitation.
 */
@Override protected void onNewIntent(Intent data){super.onNewIntent(data);setIntent(data);readInvitation(data);render();}
/**
 * The image is decoded twice: first for its size only, then with inSampleSize doubled until the
 * longer side divided by it is at most 1800, e.g. 4000 px gives 1, 2, 4, so 1000 px. Work runs off
 * the UI thread; any failure becomes a "not found" status, and results are dropped if the activity
 * is finishing.
 */
@Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(result!=RESULT_OK||data==null)return;if(request==72)accept(data.getStringExtra("qr"));else if(request==73&&data.getData()!=null){Uri image=data.getData();entryView.status(MobsikText.t("Читаем QR…"));new Thread(()->{String found=null;try{BitmapFactory.Options options=new BitmapFactory.Options();options.inJustDecodeBounds=true;try(InputStream in=getContentResolver().openInputStream(image)){BitmapFactory.decodeStream(in,null,options);}if(options.outWidth<=0||options.outHeight<=0)throw new IOException(MobsikText.t("Неверное изображение"));options.inSampleSize=1;while(Math.max(options.outWidth,options.outHeight)/options.inSampleSize>1800)options.inSampleSize*=2;options.inJustDecodeBounds=false;Bitmap bitmap;try(InputStream in=getContentResolver().openInputStream(image)){bitmap=BitmapFactory.decodeStream(in,null,options);}if(bitmap==null)throw new IOException(MobsikText.t("Изображение не прочитано"));int width=bitmap.getWidth(),height=bitmap.getHeight();int[] pixels=new int[width*height];bitmap.getPixels(pixels,0,width,0,0,width,height);bitmap.recycle();found=MobsikQrScannerActivity.read(new RGBLuminanceSource(width,height,pixels));}catch(Exception e){Log.w("GeneralsQR","Cannot read QR image",e);}String decoded=found;runOnUiThread(()->{if(isFinishing())return;if(decoded==null)entryView.status(MobsikText.t("QR не найден. Выберите чёткое изображение или введите код."));else accept(decoded);});},"Generals-QR-Image").start();}}
/**
 * A language change forces recreation first. An active local room moves to the LAN activity before
 * any listener is set; otherwise the listener is attached only while resumed.
 */
@Override protected void onResume(){super.onResume();if(!LocaleHelper.effectiveLanguage(this).equals(renderedLanguage)){recreate();return;}MobsikText.language(renderedLanguage);if(room.local&&(room.connected||!room.code.isEmpty())){startActivity(new Intent(this,MobsikLanActivity.class));return;}room.listener=this::render;render();}
/**
 * Clearing the listener stops room updates from redrawing a paused activity.
 */
@Override protected void onPause(){room.listener=null;super.onPause();}
/**
 * The lobby shows once connected or holding a room code. Entry controls lock while in a room,
 * native mode or connecting. On approval, match settings start the game at once; without them a
 * non-cancelable dialog explains the LAN menu steps first, and its neutral button opens help
 * without closing the dialog.
 */
private void render(){if(room.connecting)shownError="";if(!room.errorDetail.isEmpty()&&!room.errorDetail.equals(shownError)&&!isFinishing()){shownError=room.errorDetail;new MobsikDialog.Builder(this).setTitle(MobsikText.t("Не удалось войти в комнату")).setMessage(room.errorDetail).setPositiveButton(MobsikText.t("Открыть журнал"),(dialog,which)->startActivity(new Intent(this,LogViewerActivity.class))).setNegativeButton(MobsikText.t("Закрыть"),null).show();}entryView.status(MobsikText.t(room.status));boolean ready=room.connected||!room.code.isEmpty();entryView.setVisibility(ready?View.GONE:View.VISIBLE);roomView.setVisibility(ready?View.VISIBLE:View.GONE);if(ready)roomView.render(room);entryView.enabled(!ready&&!room.nativeMode&&!room.connecting);if(room.launchApproved&&room.connected&&!launching&&!room.nativeMode){launching=true;if(room.matchSettings!=null){startRoomGame();return;}MobsikDialog dialog=new MobsikDialog.Builder(this).setTitle(MobsikText.t("Перед запуском")).setMessage(MobsikText.t("Коллективная игра → Локальная сеть\n\n")+MobsikText.t(room.slot==1?"Выберите «Создать игру».":"Выберите игру друга и нажмите «Присоединиться», затем «Применить».")).setCancelable(false).setPositiveButton(MobsikText.t("Открыть Generals"),(d,w)->startRoomGame()).setNeutralButton(MobsikText.t("Полная инструкция"),null).create();dialog.setOnShowListener(shown->dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v->MobsikHelpActivity.open(this)));dialog.show();}}
/**
 * After beginGame, the game activity opens directly if it can enter rooms, or else the launcher is
 * reopened with the room flag; on IOException launching is reset so approval can retry.
 */
private void startRoomGame(){try{room.beginGame(this);if(GeneralsZHActivity.canEnterRooms())startActivity(new Intent(this,GeneralsZHActivity.class));else startActivity(new Intent(this,GeneralsLauncherActivity.class).putExtra("mobsik_room",true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));finish();}catch(IOException e){launching=false;MobsikDialog.notice(this,e.getMessage());}}
/**
 * Immersive flags are reapplied whenever the window regains focus, such as after a dialog closes.
 */
@Override public void onWindowFocusChanged(boolean focus){super.onWindowFocusChanged(focus);if(focus)getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);}
/**
 * A connected non-native room asks before closing; otherwise the room is closed unless in native
 * mode, then normal back handling runs.
 */
@Override public void onBackPressed(){if(room.connected&&!room.nativeMode){new MobsikDialog.Builder(this).setMessage(MobsikText.t("Выйти из комнаты? Если вы создатель, она закроется для всех.")).setNegativeButton(MobsikText.t("Остаться"),null).setPositiveButton(MobsikText.t("Выйти"),(d,w)->{room.close();finish();}).show();}else{if(!room.nativeMode)room.close();super.onBackPressed();}}
}
