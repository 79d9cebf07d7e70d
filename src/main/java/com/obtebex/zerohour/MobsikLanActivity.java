/*
 * Runs the Wi-Fi room screens: finding nearby rooms through MobsikLanDiscovery, creating a room,
 * showing the lobby and invite QR codes, then handing off to the game. Each screen is rebuilt from
 * scratch by render(), which reads this activity's fields (page, drafts, seats, networkQr) and the
 * shared MobsikRoomClient singleton. Discovery callbacks, the room listener attached in onResume,
 * and button actions all funnel into render. Before drawing, render reconciles page with the
 * room's state. onPause detaches the listener and stops discovery, and onResume attaches the
 * listener again and restarts discovery where it applies.
 */
package com.obtebex.zerohour;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public final class MobsikLanActivity extends Activity {
	/**
	 * Colour ints used for text and backgrounds: INK is the base background and the text on lit
	 * controls, SAGE is secondary text, LIME marks selected and primary controls, and WHITE is
	 * main text.
	 */
	private static final int INK=-15394023, SAGE=-7427424, LIME=-4336264, WHITE=-790040;
	/**
	 * root holds the header, the page and the footer and is emptied on every render; body is the
	 * scrollable column the page builders fill, and a new one is made per render.
	 */
	private final MobsikRoomClient room=MobsikRoomClient.INSTANCE; private LinearLayout root, body;
	/**
	 * page is one of "find", "create", "lobby" or "invite", and any other value draws the find
	 * page. shownError records the last error detail shown, so the same error opens only one
	 * dialog across repeated renders.
	 */
	private MobsikLanDiscovery discovery; private String page="find", draftTitle="", draftName="Mobsik", shownError="";
	/**
	 * The Wi-Fi name, password and network QR live only in memory and are not written to the
	 * instance state. launching stops the pre-launch note from opening again while it is up.
	 * resumed gates the discovery callback.
	 */
	private String language; private String ssid="", password="", networkQr=""; private int seats=4; private boolean launching, resumed;
	private final Handler ui=new Handler(Looper.getMainLooper());

	/**
	 * Language choice is delegated to MobsikLanText.t; every visible string passes through here as
	 * a Russian/English pair.
	 */
	private String pickText(String ru,String en){ return MobsikLanText.t(ru,en); }

	/**
	 * Wrapping the base context lets resources and later recreate() calls follow the saved
	 * language tag.
	 */
	@Override protected void attachBaseContext(Context base){ super.attachBaseContext(LocaleHelper.wrap(base)); }
	@Override public void onCreate(Bundle saved){
		super.onCreate(saved);
		// The text language is set before the room client is initialized and before any string is
		// picked below.
		language=LocaleHelper.effectiveLanguage(this); MobsikText.language(language); room.initialize(this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().getAttributes().layoutInDisplayCutoutMode=
				WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// The name stored under "lan_name" prefills the form, and the room title is derived from
		// it. With the default name, English gives "Room Mobsik".
		draftName=getSharedPreferences("mobsik_rooms",MODE_PRIVATE).getString("lan_name","Mobsik");
		draftTitle=pickText("Комната ","Room ")+draftName;
		// A restored bundle overrides the preference defaults, so a rotation keeps the page,
		// drafts and seat count.
		if(saved!=null){ page=saved.getString("page","find"); draftName=saved.getString("name",draftName); draftTitle=saved.getString("title",draftTitle); seats=saved.getInt("seats",4); }
		// Discovery updates redraw only while the activity is resumed and on the find page, so a
		// hidden activity or another page is never rebuilt under the user.
		discovery=new MobsikLanDiscovery(this,()->{ if(resumed&&page.equals("find"))render(); });
		String invite=getIntent().getStringExtra("lan_invite");
		// An incoming invitation is handled only on a fresh start, not on restore, so rotation
		// never prompts again. Posting delays it until buildRoot and the first render have run.
		if(saved==null&&invite!=null)ui.post(()->accept(invite));
		buildRoot(); render();
	}

	/**
	 * Builds the fixed layers: INK backdrop, background art, a left-to-right gradient shade, and
	 * the root column on top. If the art asset cannot be opened, the failure is only logged and
	 * the plain backdrop remains.
	 */
	private void buildRoot(){
		FrameLayout frame=new FrameLayout(this); frame.setBackgroundColor(INK);
		try(InputStream in=getAssets().open("launcher/generals-background.png")){
			ImageView art=new ImageView(this); art.setImageBitmap(BitmapFactory.decodeStream(in));
			art.setScaleType(ImageView.ScaleType.CENTER_CROP); art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			frame.addView(art,new FrameLayout.LayoutParams(-1,-1));
		}catch(IOException e){ Log.w("MobsikLAN","Artwork unavailable",e); }
		View shade=new View(this); shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{-82502887,-434824423,-803923175,-1726670055}));
		frame.addView(shade,new FrameLayout.LayoutParams(-1,-1));
		root=column(); root.setPadding(dp(24),dp(8),dp(24),dp(10)); frame.addView(root,new FrameLayout.LayoutParams(-1,-1));
		// Pads the frame by the side and bottom insets. On API 30 and above the typed insets
		// include the display cutout and the keyboard, so inputs are not covered. The top pad
		// stays zero so content reaches the top edge in fullscreen.
		frame.setOnApplyWindowInsetsListener((v,insets)->{
			int l=insets.getSystemWindowInsetLeft(), r=insets.getSystemWindowInsetRight(), b=insets.getSystemWindowInsetBottom();
			if(Build.VERSION.SDK_INT>=30){Insets s=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime());l=s.left;r=s.right;b=s.bottom;}
			v.setPadding(l,0,r,b); return insets;
		});
		setContentView(frame);
	}

	private void render(){
		// Guards against discovery or room callbacks that arrive before buildRoot or while the
		// activity is finishing.
		if(root==null||isFinishing())return;
		// A local room that is connected or has a code forces the lobby, unless the user is
		// viewing its invite page.
		if(room.local&&(room.connected||!room.code.isEmpty())&&!page.equals("invite"))page="lobby";
		// The reverse correction: lobby or invite without a live local room falls back to find.
		// After room.close() empties the code and disconnects, the next render shows find.
		if((page.equals("lobby")||page.equals("invite"))&&(!room.local||(room.code.isEmpty()&&!room.connected)))page="find";
		root.removeAllViews(); header();
		if(page.equals("find")){
			// The Internet tab just finishes this activity and returns to whatever opened it; the
			// Wi-Fi tab restarts discovery.
			LinearLayout tabs=row(); tabs.addView(button(pickText("Интернет","Internet"),false,()->finish()),params(104,40));
			Button wifi=button("Wi-Fi",false,()->{page="find";discovery.start();render();}); wifi.setTextColor(LIME); tabs.addView(wifi,params(84,40)); root.addView(tabs,params(-1,40));
		}
		// Only body scrolls. With weight 1 it takes the leftover height, so the header, tabs and
		// bottom action rows added to root stay fixed.
		body=column(); ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); scroll.addView(body,new FrameLayout.LayoutParams(-1,-2)); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
		switch(page){case "create":createPage();break;case "lobby":lobbyPage();break;case "invite":invitePage();break;default:findPage();}
		// The connecting status uses a polite live region so screen readers announce each change.
		if(room.local&&room.connecting){TextView status=label(room.status,13,SAGE,false);status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);root.addView(status);}
		// A dialog opens only for an error detail that differs from the last one shown.
		if(room.local&&!room.errorDetail.isEmpty()&&!room.errorDetail.equals(shownError)){ shownError=room.errorDetail; new MobsikDialog.Builder(this).setTitle(pickText("Не удалось войти","Could not join")).setMessage(room.errorDetail).setPositiveButton(pickText("Понятно","OK"),null).show(); }
		// The launch note opens once the host approves, and launching keeps later renders from
		// stacking another one. The support footer is appended last so it sits under every page.
		if(room.local&&room.connected&&room.launchApproved&&!room.nativeMode&&!launching)launchNote(); MobsikSupportId.footer(root);
	}
	private void header(){
		// The "M" badge uses gravity 17, which is CENTER.
		LinearLayout h=row(); TextView mark=label("M",24,INK,true); mark.setGravity(17); mark.setBackground(surface(LIME)); h.addView(mark,params(38,38));
		LinearLayout text=column(); TextView title=label("MOBSIK",22,WHITE,true); title.setLetterSpacing(.10f); text.addView(title);
		TextView sub=label("GENERALS ZERO HOUR",9,SAGE,true); sub.setLetterSpacing(.22f); text.addView(sub);
		LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,-2,1); tp.leftMargin=dp(12); h.addView(text,tp);
		// Tag "" is the AUTO choice. The button whose tag equals the saved tag is tinted LIME.
		String[] tags={"","ru","en"}; String[] labels={pickText("АВТО","AUTO"),"RU","EN"};
		for(int i=0;i<tags.length;i++){ String tag=tags[i]; Button b=button(labels[i],false,()->changeLanguage(tag)); b.setTextColor(LocaleHelper.getSavedLanguageTag(this).equals(tag)?LIME:SAGE); b.setSingleLine(true); b.setTextSize(12); h.addView(b,params(60,44)); }
		// Back goes through onBackPressed, so it follows the same page-stepping and
		// leave-confirmation rules as the system back key.
		h.addView(button("‹  "+pickText("Назад","Back"),false,this::onBackPressed),params(100,44)); root.addView(h,params(-1,48));
	}
	private void heading(String title,String detail){ body.addView(label(title,30,WHITE,true)); TextView p=label(detail,15,SAGE,false); p.setPadding(0,dp(5),0,dp(10)); body.addView(p); }

	private void findPage(){
		heading(pickText("Рядом по Wi-Fi","Nearby over Wi-Fi"),pickText("Найдите комнату в общей сети","Find a room on the same network"));
		// Rooms and the Wi-Fi help column share the width in a 2:1 ratio.
		LinearLayout main=row(); main.setGravity(Gravity.TOP); body.addView(main,new LinearLayout.LayoutParams(-1,0,1));
		LinearLayout rooms=column(); main.addView(rooms,new LinearLayout.LayoutParams(0,-1,2));
		LinearLayout toolbar=row(); toolbar.addView(label(pickText("Комнаты в сети","Nearby rooms"),19,WHITE,true),new LinearLayout.LayoutParams(0,-2,1));
		toolbar.addView(button(pickText("Обновить","Refresh"),false,()->{discovery.start();render();}),params(100,44)); rooms.addView(toolbar);
		// With no rooms found, a discovery error is shown if there is one; otherwise a searching
		// hint is shown.
		List<MobsikLanDiscovery.Found> found=discovery.rooms(); if(found.isEmpty()){ String detail=discovery.error.isEmpty()?pickText("Ищем комнаты…\nСоздайте свою или отсканируйте QR друга.","Looking for rooms…\nCreate one or scan your friend's QR code."):discovery.error; TextView empty=label(detail,15,SAGE,false); empty.setPadding(0,dp(12),dp(16),dp(12)); rooms.addView(empty); }
		for(MobsikLanDiscovery.Found item:found){
			// Each card carries its own parsed invitation into join, so joining never re-parses
			// the advertisement.
			LinearLayout card=row(); LinearLayout info=column(); info.addView(label(item.title,17,WHITE,true)); info.addView(label(pickText("До ","Up to ")+item.capacity+pickText(" игроков"," players"),12,SAGE,false)); card.addView(info,new LinearLayout.LayoutParams(0,-2,1)); card.addView(button(pickText("Войти  →","Join  →"),false,()->join(item.invitation)),params(102,48)); rooms.addView(card,params(-1,54));
		}
		LinearLayout qr=column(); qr.setPadding(dp(30),0,0,0); qr.setGravity(Gravity.CENTER); main.addView(qr,new LinearLayout.LayoutParams(0,-1,1));
		qr.addView(wifiIcon(),params(66,44)); TextView hint=label(pickText("Все игроки должны\nбыть в одной сети.","All players must use\nthe same network."),13,SAGE,false);hint.setGravity(Gravity.CENTER);hint.setPadding(0,dp(4),0,dp(6)); qr.addView(hint); qr.addView(button(pickText("Настройки Wi-Fi","Wi-Fi settings"),false,this::wifiSettings),params(-1,44));
		// The action row is added to root rather than body, so it stays pinned below the scrolling
		// list.
		LinearLayout actions=row(); actions.addView(button(pickText("Сканировать QR","Scan QR"),true,this::scan),new LinearLayout.LayoutParams(0,dp(48),1)); Button create=button(pickText("Создать свою комнату","Create a room"),false,()->{page="create";render();}); create.setBackground(surface(-869779918)); LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(0,dp(48),1); cp.leftMargin=dp(12); actions.addView(create,cp); root.addView(actions,params(-1,48));
	}

	private void createPage(){
		heading(pickText("Создать комнату","Create a room"),pickText("По Wi-Fi • Интернет не нужен","Over Wi-Fi • No internet needed")); LinearLayout main=row(); main.setGravity(Gravity.TOP); body.addView(main);
		// Field callbacks write the drafts on every keystroke. Tapping a seat count calls render,
		// which rebuilds these fields from the drafts, so typed text survives the rebuild.
		LinearLayout form=column(); main.addView(form,new LinearLayout.LayoutParams(0,-2,2)); LinearLayout top=row(); top.addView(field(draftTitle,pickText("Название комнаты","Room name"),v->draftTitle=v),new LinearLayout.LayoutParams(0,dp(66),1));
		LinearLayout.LayoutParams np=new LinearLayout.LayoutParams(0,dp(66),.7f); np.leftMargin=dp(10); top.addView(field(draftName,pickText("Ваше имя","Your name"),v->draftName=v),np); form.addView(top);
		TextView seatLabel=label(pickText("Количество мест","Seats"),14,SAGE,false);seatLabel.setPadding(0,dp(10),0,dp(4));form.addView(seatLabel); form.addView(seatChoices(seats,s->{seats=s;render();}));
		TextView note=label(pickText("Начать можно, когда подключатся хотя бы двое.","You can start once at least two players join."),13,SAGE,false);note.setPadding(0,dp(8),0,dp(8));form.addView(note);
		LinearLayout tips=column(); tips.setPadding(dp(30),0,0,0); main.addView(tips,new LinearLayout.LayoutParams(0,-2,1)); tips.addView(label(pickText("Без роутера?","No router?"),20,WHITE,true)); tips.addView(label(pickText("Включите точку доступа и попросите друзей подключиться к ней.","Enable your hotspot and ask friends to connect."),14,SAGE,false)); tips.addView(button(pickText("Настройки сети","Network settings"),false,this::hotspotSettings),params(-1,48));
		// Hosting path: refuse while busy, then normalize and persist the name, then stop
		// discovery, then clear shownError so fresh errors can show. A null invitation makes
		// localRoom create a room rather than join one. The button is disabled while a connection
		// is in progress.
		Button go=button(pickText("Создать комнату","Create room"),true,()->{ if(!mayConnect())return;saveName();discovery.stop();shownError="";room.localRoom(draftTitle,seats,draftName,null);render();}); go.setEnabled(!room.connecting);root.addView(go,params(280,48));
	}

	private void lobbyPage(){
		heading(room.title,pickText("По Wi-Fi • ","Over Wi-Fi • ")+room.members+" / "+room.capacity+pickText(" игроков"," players"));
		LinearLayout main=row(); main.setGravity(Gravity.TOP); body.addView(main,new LinearLayout.LayoutParams(-1,0,1)); LinearLayout players=column(); main.addView(players,new LinearLayout.LayoutParams(0,-1,1.3f));
		// Draws one row per seat, 1 through capacity, and finds the member by slot; if two members
		// share a slot, the last one wins. The avatar is the name's first character, upper-cased
		// with Locale.ROOT. Slot 1 is labelled as the host. Screens under 430dp tall get 32dp rows
		// instead of 42dp.
		for(int slot=1;slot<=room.capacity;slot++){ MobsikRoomClient.Member member=null; for(MobsikRoomClient.Member m:room.memberList)if(m.slot==slot)member=m; LinearLayout row=row(); TextView avatar=label(member==null?"+":member.name.substring(0,1).toUpperCase(Locale.ROOT),18,member==null?SAGE:INK,true); avatar.setGravity(17); if(member!=null)avatar.setBackground(surface(LIME)); row.addView(avatar,params(28,28)); LinearLayout names=column(); names.setPadding(dp(12),0,0,0); names.addView(label(member==null?pickText("Свободное место","Empty seat"):member.name,16,member==null?SAGE:WHITE,member!=null)); if(member!=null)names.addView(label((slot==room.slot?pickText("Вы • ","You • "):"")+(slot==1?pickText("Создатель","Host"):pickText("Подключён","Connected")),11,SAGE,false)); row.addView(names); players.addView(row,params(-1,getResources().getConfiguration().screenHeightDp<430?32:42)); }
		// Only the host, in slot 1, can change seats, and only while the room is unlocked. Each
		// tap in the dialog calls room.resize immediately; Done just closes it.
		if(room.slot==1&&!room.locked){players.addView(button(pickText("Изменить число мест","Change seats"),false,()->new MobsikDialog.Builder(this).setTitle(pickText("Количество мест","Seats")).setView(seatChoices(room.capacity,v->room.resize(v))).setPositiveButton(pickText("Готово","Done"),null).show()),params(220,44));}
		// readySound is read once per render, so each toggle writes the opposite value and
		// re-renders to update the label.
		LinearLayout side=column(); side.setPadding(dp(30),dp(12),0,0); main.addView(side,new LinearLayout.LayoutParams(0,-1,1)); side.addView(label(pickText("Позовите друзей","Invite friends"),22,WHITE,true)); side.addView(label(pickText("Покажите QR на своём телефоне.","Show the QR code on your phone."),14,SAGE,false)); side.addView(button(pickText("Показать QR","Show QR"),false,()->{page="invite";render();}),params(210,48)); boolean readySound=getSharedPreferences("mobsik_rooms",MODE_PRIVATE).getBoolean("ready_signal",true); side.addView(button(readySound?pickText("Звук: вкл.","Sound: on"):pickText("Звук: выкл.","Sound: off"),false,()->{getSharedPreferences("mobsik_rooms",MODE_PRIVATE).edit().putBoolean("ready_signal",!readySound).apply();render();}),params(180,44));
		// Status priority: a lost connection wins. Otherwise two or more members means ready, and
		// fewer means waiting for a friend.
		LinearLayout foot=row(); LinearLayout status=column(); status.addView(label(!room.connected?pickText("Связь потеряна","Connection lost"):room.members>=2?pickText("Можно начинать","Ready to start"):pickText("Ждём друга","Waiting for a friend"),20,WHITE,true)); status.addView(label(!room.connected?pickText("Проверьте Wi-Fi и войдите заново.","Check Wi-Fi and join again."):room.members<2?pickText("Пригласите друга по QR.","Invite a friend using QR."):room.slot==1?pickText("Состав при старте: ","Players at start: ")+room.members:pickText("Игру запустит создатель комнаты.","The host will start the game."),12,SAGE,false)); foot.addView(status,new LinearLayout.LayoutParams(0,-2,1));
		// One button serves three roles. In native mode it returns to the running game. When
		// disconnected it closes the room and goes back to searching. Otherwise it asks the room
		// to launch. Because && binds tighter than ||, it is enabled in native mode, when
		// disconnected, or for the host when canLaunch is true. A disabled button is restyled so
		// it visibly differs.
		Button start=button(room.nativeMode?pickText("Вернуться в игру","Return to game"):!room.connected?pickText("Вернуться к поиску","Back to rooms"):room.slot==1?pickText("Начать игру","Start game"):pickText("Ждём создателя","Waiting for host"),true,()->{ if(room.nativeMode){startActivity(new Intent(this,GeneralsZHActivity.class));finish();}else if(!room.connected){room.close();page="find";discovery.start();render();}else room.launch(); }); start.setEnabled(room.nativeMode||!room.connected||room.slot==1&&room.canLaunch); if(!start.isEnabled()){start.setBackground(surface(-13813709));start.setTextColor(SAGE);} foot.addView(start,params(250,48)); root.addView(foot,params(-1,52));
	}

	private void invitePage(){
		heading(pickText("Пригласить друзей","Invite friends"),pickText("Два шага до общей комнаты","Two steps to join your room"));LinearLayout pages=row();pages.setGravity(Gravity.TOP);body.addView(pages,new LinearLayout.LayoutParams(-1,0,1));
		LinearLayout wifi=column();pages.addView(wifi,new LinearLayout.LayoutParams(0,-1,1));wifi.addView(label(pickText("1. Подключитесь к Wi-Fi","1. Connect to Wi-Fi"),20,WHITE,true));
		// Until a network QR exists, the first step offers the form and Wi-Fi settings. Afterwards
		// it shows the QR with the SSID and an Edit button.
		if(networkQr.isEmpty()){ wifi.addView(label(pickText("Друзья подключаются к той же сети или вашей точке доступа.","Friends connect to the same network or your hotspot."),14,SAGE,false)); wifi.addView(button(pickText("Добавить QR сети","Add Wi-Fi QR"),false,this::networkForm),params(240,48)); wifi.addView(button(pickText("Настройки Wi-Fi","Wi-Fi settings"),false,this::wifiSettings),params(240,44)); }
		else { LinearLayout row=row();row.addView(qr(networkQr,pickText("QR сети Wi-Fi","Wi-Fi QR")),params(138,138)); LinearLayout info=column();info.setPadding(dp(10),0,0,0);info.addView(label(ssid,14,WHITE,true));info.addView(label(pickText("Сканируйте камерой телефона.","Scan with your phone camera."),13,SAGE,false));info.addView(button(pickText("Изменить","Edit"),false,this::networkForm),params(-1,44));row.addView(info,new LinearLayout.LayoutParams(0,-2,1));wifi.addView(row); }
		// The room QR and the copy button appear only once the client has a non-empty local
		// invitation. The copy button puts the raw invitation text on the clipboard.
		LinearLayout join=column();join.setPadding(dp(20),0,0,0);pages.addView(join,new LinearLayout.LayoutParams(0,-1,1));join.addView(label(pickText("2. Войдите в комнату","2. Join the room"),20,WHITE,true));if(!room.localInvitation.isEmpty()){LinearLayout row=row();row.addView(qr(room.localInvitation,pickText("QR комнаты","Room QR")),params(138,138));LinearLayout info=column();info.setPadding(dp(10),0,0,0);info.addView(label(pickText("Сканируйте в загрузчике MOBSIK.","Scan in the MOBSIK launcher."),13,SAGE,false));row.addView(info,new LinearLayout.LayoutParams(0,-2,1));join.addView(row);info.addView(button(pickText("Скопировать приглашение","Copy invitation"),false,()->{((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Generals Wi-Fi",room.localInvitation));MobsikDialog.notice(this,pickText("Приглашение скопировано","Invitation copied"));}),params(-1,48));}
		root.addView(button(pickText("Вернуться в комнату","Back to room"),true,()->{page="lobby";render();}),params(260,48));
	}
	/**
	 * Checks the SSID first: after trimming it must not be empty, and the untrimmed text must fit
	 * in 32 UTF-8 bytes. An empty password means an open network ("nopass"). Otherwise the
	 * password must be 8–63 characters or exactly 64 hex digits. The result follows the common
	 * WIFI: QR format. For SSID "Home;1" and no password this gives WIFI:T:nopass;S:Home\;1;P:;;
	 */
	private void networkForm(){ LinearLayout form=column(); form.addView(label(pickText("Введите имя и пароль вашей сети. Они останутся только на этом экране.","Enter your network name and password. They stay on this screen only."),14,SAGE,false)); form.addView(input(ssid,pickText("Имя сети (SSID)","Network name (SSID)"),v->ssid=v),params(-1,48)); EditText p=input(password,pickText("Пароль Wi-Fi","Wi-Fi password"),v->password=v); p.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); form.addView(p,params(-1,48)); new MobsikDialog.Builder(this).setTitle(pickText("QR сети Wi-Fi","Wi-Fi QR")).setView(form).setPositiveButton(pickText("Создать QR","Create QR"),(d,w)->{ if(ssid.trim().isEmpty()||ssid.getBytes(StandardCharsets.UTF_8).length>32){MobsikDialog.notice(this,pickText("Имя сети должно занимать от 1 до 32 байт.","Network name must be 1 to 32 bytes."));return;} if(!password.isEmpty()&&(password.length()<8||password.length()>63)&&!password.matches("[0-9a-fA-F]{64}")){MobsikDialog.notice(this,pickText("Пароль Wi-Fi: от 8 до 63 символов.","Wi-Fi password: 8 to 63 characters."));return;} networkQr="WIFI:T:"+(password.isEmpty()?"nopass":"WPA")+";S:"+escape(ssid)+";P:"+escape(password)+";;";render(); }).setNegativeButton(pickText("Отмена","Cancel"),null).show(); }
	/**
	 * Backslash is escaped first, so the backslashes added for the other characters are not
	 * doubled. For example, a;b becomes a\;b.
	 */
	private String escape(String value){return value.replace("\\","\\\\").replace(";","\\;").replace(":","\\:").replace(",","\\,").replace("\"","\\\"");}
	/**
	 * Encodes at 512×512 with a 4-module quiet margin and UTF-8 text. Each set matrix bit becomes
	 * a black pixel and every other pixel becomes white. If encoding fails, the returned view has
	 * no image and a notice is shown.
	 */
	private View qr(String invitation,String label){ImageView view=new ImageView(this);view.setContentDescription(label);view.setPadding(0,dp(6),dp(6),dp(6));view.setScaleType(ImageView.ScaleType.FIT_CENTER);try{Map<EncodeHintType,Object> hints=new EnumMap<>(EncodeHintType.class);hints.put(EncodeHintType.MARGIN,4);hints.put(EncodeHintType.CHARACTER_SET,"UTF-8");BitMatrix m=new QRCodeWriter().encode(invitation,BarcodeFormat.QR_CODE,512,512,hints);int[]p=new int[512*512];for(int y=0;y<512;y++)for(int x=0;x<512;x++)p[y*512+x]=m.get(x,y)?Color.BLACK:Color.WHITE;view.setImageBitmap(Bitmap.createBitmap(p,512,512,Bitmap.Config.ARGB_8888));}catch(WriterException error){Log.w("MobsikLAN","QR encoding failed",error);MobsikDialog.notice(this,pickText("Не удалось создать QR","Could not create QR"));}return view;}
	/**
	 * Asks for the player's name, then joins through localRoom. The title is empty and the seat
	 * count is 2 because the invitation identifies the room; the same clean-up order as hosting
	 * runs first.
	 */
	private void join(MobsikLanProtocol.Invitation invitation){ if(!mayConnect())return;LinearLayout form=column();form.addView(input(draftName,pickText("Ваше имя","Your name"),v->draftName=v),params(-1,48));new MobsikDialog.Builder(this).setTitle(pickText("Войти в комнату","Join room")).setView(form).setPositiveButton(pickText("Войти","Join"),(d,w)->{saveName();discovery.stop();shownError="";room.localRoom("",2,draftName,invitation);render();}).setNegativeButton(pickText("Отмена","Cancel"),null).show(); }
	/**
	 * Refuses when already connected, connecting, in native mode, or when a room game is running
	 * and the game activity reports rooms cannot be entered.
	 */
	private boolean mayConnect(){ if(room.connected||room.nativeMode||room.connecting||(GeneralsZHActivity.roomGameRunning&&!GeneralsZHActivity.canEnterRooms())){MobsikDialog.notice(this,pickText("Сначала завершите текущую игру или выйдите из комнаты.","Finish the current game or leave your room first."));return false;}return true; }
	/**
	 * A null result from parse means the text is not a local room invitation. Scanned codes and
	 * launch intents both come through here.
	 */
	private void accept(String raw){MobsikLanProtocol.Invitation invitation=MobsikLanProtocol.parse(raw);if(invitation==null){MobsikDialog.notice(this,pickText("Это не приглашение в локальную комнату.","This is not a local room invitation."));return;}join(invitation);}
	private void scan(){startActivityForResult(new Intent(this,MobsikQrScannerActivity.class).putExtra("local",true),72);}
	/**
	 * 72 matches the request code used in scan. The scanner returns its text under "qr", and a
	 * cancelled scan is ignored.
	 */
	@Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request==72&&result==RESULT_OK&&data!=null)accept(data.getStringExtra("qr"));}
	/**
	 * The name is normalized by MobsikLanProtocol.name before saving, so the draft and the stored
	 * value always match what is sent.
	 */
	private void saveName(){draftName=MobsikLanProtocol.name(draftName);getSharedPreferences("mobsik_rooms",MODE_PRIVATE).edit().putString("lan_name",draftName).apply();}
	private void wifiSettings(){startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));}
	/**
	 * Not every device handles the tether settings action, so the general wireless settings are
	 * the fallback.
	 */
	private void hotspotSettings(){try{startActivity(new Intent("android.settings.TETHER_SETTINGS"));}catch(ActivityNotFoundException e){
		startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));}}
	/**
	 * Re-selecting the current language does nothing. If preparing game text fails, the previous
	 * tag is restored so the stored setting does not point at a language whose text was never
	 * prepared. recreate() runs attachBaseContext again with the new tag.
	 */
	private void changeLanguage(String tag){if(LocaleHelper.getSavedLanguageTag(this).equals(tag))return;String previous=LocaleHelper.getSavedLanguageTag(this);LocaleHelper.setSavedLanguageTag(this,tag);try{LocaleHelper.prepareGameText(this);recreate();}catch(IOException e){LocaleHelper.setSavedLanguageTag(this,previous);MobsikDialog.notice(this,pickText("Не удалось сохранить язык","Could not save language"));}}
	/**
	 * Stops discovery and shows a non-cancellable note with menu steps tailored to host or guest.
	 * Confirming starts the room game, then opens the game directly when rooms can be entered, or
	 * the launcher flagged for a room otherwise. On IOException, launching is reset so a later
	 * render can show the note again.
	 */
	private void launchNote(){launching=true;discovery.stop();new MobsikDialog.Builder(this).setTitle(pickText("Перед запуском","Before you start")).setMessage(pickText("Коллективная игра → Локальная сеть\n\n","Multiplayer → Local Network\n\n")+(room.slot==1?pickText("Выберите «Создать игру».","Choose Create Game."):pickText("Выберите игру друга, затем «Присоединиться» и «Применить».","Select your friend's game, then Join and Accept."))).setCancelable(false).setPositiveButton(pickText("Открыть Generals","Open Generals"),(d,w)->{try{room.beginGame(this);startActivity(GeneralsZHActivity.canEnterRooms()?new Intent(this,GeneralsZHActivity.class):new Intent(this,GeneralsLauncherActivity.class).putExtra("mobsik_room",true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));finish();}catch(IOException e){launching=false;MobsikDialog.notice(this,e.getMessage());}}).show();}
	/**
	 * Order matters. Native mode returns to the game first. Invite steps back to the lobby. A live
	 * or pending room asks to confirm leaving, and the host is told this closes the room for
	 * everyone. Create steps back to find. Only the find page leaves the activity.
	 */
	@Override public void onBackPressed(){ if(room.local&&room.nativeMode){startActivity(new Intent(this,GeneralsZHActivity.class));finish();return;} if(page.equals("invite")){page="lobby";render();return;} if(room.local&&(room.connected||room.connecting||!room.code.isEmpty())&&!room.nativeMode){new MobsikDialog.Builder(this).setMessage(room.slot==1?pickText("Закрыть комнату для всех?","Close the room for everyone?"):pickText("Выйти из комнаты?","Leave room?")).setNegativeButton(pickText("Остаться","Stay"),null).setPositiveButton(pickText("Выйти","Leave"),(d,w)->{room.close();page="find";discovery.start();render();}).show();return;} if(page.equals("create")){page="find";discovery.start();render();return;}super.onBackPressed(); }
	/**
	 * The room listener triggers a render on each state change while visible. Discovery runs only
	 * on the find page with no connected room.
	 */
	@Override protected void onResume(){super.onResume();resumed=true;room.listener=this::render;if(page.equals("find")&&!room.connected)discovery.start();render();}
	/**
	 * Clearing the listener stops room updates from rebuilding a paused screen.
	 */
	@Override protected void onPause(){resumed=false;room.listener=null;discovery.stop();super.onPause();}
	/**
	 * close, unlike the stop in onPause, is called only here, when the activity is destroyed.
	 */
	@Override protected void onDestroy(){discovery.close();super.onDestroy();}
	/**
	 * The Wi-Fi name, password and QR are deliberately left out and are lost on recreation.
	 */
	@Override protected void onSaveInstanceState(Bundle out){out.putString("page",page);out.putString("name",draftName);out.putString("title",draftTitle);out.putInt("seats",seats);super.onSaveInstanceState(out);}
	/**
	 * Reapplied on every focus gain, such as after a dialog closes, to return to immersive
	 * fullscreen.
	 */
	@Override public void onWindowFocusChanged(boolean focus){super.onWindowFocusChanged(focus);if(focus)getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);}

	/**
	 * Makes seven buttons for 2 through 8 seats, so child index i stands for i+2 seats. A tap
	 * restyles the siblings in place, then reports the value. Tapping 5 lights child 3. The active
	 * button keeps the primary LIME style from button(); the others get a dim surface.
	 */
	private LinearLayout seatChoices(int active,IntConsumer selected){LinearLayout row=row();for(int seats=2;seats<=8;seats++){String text=Integer.toString(seats);int value=seats; Button b=button(text,seats==active,()->{for(int i=0;i<row.getChildCount();i++){Button child=(Button)row.getChildAt(i);boolean on=i+2==value;child.setBackground(surface(on?LIME:-1725417934));child.setTextColor(on?INK:WHITE);}selected.accept(value);}); if(seats!=active)b.setBackground(surface(-1725417934)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(44),1); p.rightMargin=dp(6); row.addView(b,p);}return row;}
	private LinearLayout field(String value,String label,Consumer<String> changed){LinearLayout column=column();TextView caption=label(label,12,SAGE,false);caption.setPadding(0,0,0,dp(4));column.addView(caption);column.addView(input(value,label,changed),params(-1,46));return column;}
	/**
	 * Input is capped at 64 characters. The whole current text is pushed to the consumer on each
	 * change. NO_EXTRACT_UI keeps a landscape keyboard from covering the screen with a full-screen
	 * editor.
	 */
	private EditText input(String value,String hint,Consumer<String> changed){EditText input=new EditText(this);input.setSingleLine(true);input.setTextSize(15);input.setTextColor(WHITE);input.setHintTextColor(SAGE);input.setHint(hint);input.setContentDescription(hint);input.setText(value);input.setPadding(dp(12),0,dp(12),0);input.setBackground(surface(-584699090));input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);input.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){changed.accept(s.toString());}public void afterTextChanged(Editable s){}});return input;}
	/**
	 * Draws three arcs with radii of 0.45, 0.32 and 0.19 of the width, all centred at 85% of the
	 * height. Each starts at 220° and sweeps 100°, and a filled dot sits at the centre. A
	 * 66dp-wide icon gets a stroke of about 5.6dp.
	 */
	private View wifiIcon(){return new View(this){private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);protected void onDraw(Canvas c){float w=getWidth(),h=getHeight();p.setColor(SAGE);p.setStyle(Paint.Style.STROKE);p.setStrokeCap(Paint.Cap.ROUND);p.setStrokeWidth(w*.085f);for(int i=0;i<3;i++){float r=w*(.45f-i*.13f);c.drawArc(w/2-r,h*.85f-r,w/2+r,h*.85f+r,220,100,false,p);}p.setStyle(Paint.Style.FILL);c.drawCircle(w/2,h*.85f,w*.055f,p);}};}
	private LinearLayout row(){LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);return row;}
	private LinearLayout column(){LinearLayout column=row();column.setOrientation(LinearLayout.VERTICAL);column.setGravity(Gravity.TOP);return column;}
	private TextView label(String value,int sp,int color,boolean bold){TextView text=new TextView(this);text.setText(value);text.setTextSize(sp);text.setTextColor(color);text.setTypeface(Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL));text.setIncludeFontPadding(false);return text;}
	/**
	 * The ripple is drawn over a rounded surface: LIME with INK text for primary buttons, and
	 * colour 0 with white text for the rest. The minimum width is cleared so narrow buttons do not
	 * stretch, while the height stays at least 44dp.
	 */
	private Button button(String text,boolean primary,Runnable action){Button button=new Button(this);button.setText(text);button.setAllCaps(false);button.setTextColor(primary?INK:WHITE);button.setTextSize(14);button.setTypeface(Typeface.DEFAULT_BOLD);button.setMinWidth(0);button.setMinimumWidth(0);button.setMinHeight(dp(44));button.setMinimumHeight(dp(44));button.setPadding(dp(10),0,dp(10),0);button.setBackground(new RippleDrawable(ColorStateList.valueOf(579775136),surface(primary?LIME:0),null));button.setOnClickListener(v->action.run());return button;}
	private GradientDrawable surface(int color){GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(dp(4));return d;}
	/**
	 * Negative sizes pass through unchanged, so -1 and -2 keep their MATCH_PARENT and WRAP_CONTENT
	 * meaning. Any other value is converted from dp.
	 */
	private LinearLayout.LayoutParams params(int w,int h){return new LinearLayout.LayoutParams(w<0?w:dp(w),h<0?h:dp(h));}
	/**
	 * Rounds to the nearest pixel. At a density of 2.75, 44dp becomes 121px.
	 */
	private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
}
