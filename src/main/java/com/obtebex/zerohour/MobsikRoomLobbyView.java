/*
 * Builds a room lobby screen in code and keeps references to its widgets so that render() can
 * refill them from a MobsikRoomClient snapshot. build() creates the whole widget tree in a compact
 * or tall form, and onSizeChanged() rebuilds it when the view's height crosses 500dp, then renders
 * the last snapshot again. render() stores that snapshot, which the click handlers read; before
 * the first render they do nothing. The seat grid is redrawn by drawSeats() only when a roster
 * signature changes. The QR preview bitmap is cached by room code so that a rebuild can reuse it.
 */
package com.obtebex.zerohour;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.Supplier;

// Room lobby built in code: header, room title, seat grid, invite panel
// and launch bar. The layout switches to a compact form on short screens.
final class MobsikRoomLobbyView extends LinearLayout {
    private final Activity activity;
    private final Runnable catalogAction;
    private final Runnable telegramAction;
    private final Runnable leaveAction;
    private final Runnable playAction;
    private final Supplier<String> invitation;
    /**
     * Last size seen by onSizeChanged, so repeated events with the same size return early.
     */
    private int lastWidth;
    private int lastHeight;
    /**
     * Records which form build() last produced; onSizeChanged compares against it to decide
     * whether a rebuild is needed.
     */
    private boolean compact;
    private TextView title;
    private TextView summary;
    private Button capacityButton;
    private Button signal;
    private LinearLayout body;
    private LinearLayout seats;
    private LinearLayout right;
    private ImageView qr;
    /**
     * Kept because build() creates a new ImageView, and render() draws the QR again only when the
     * room code changes.
     */
    private Bitmap qrBitmap;
    private TextView code;
    private TextView waiting;
    private TextView detail;
    private Button play;
    private Button sendLink;
    private Button sendQr;
    private Button leave;
    /**
     * Room code the cached bitmap was drawn for; starting empty means the first non-empty code
     * triggers drawing.
     */
    private String qrCode = "";
    private String rosterSignature = "";
    /**
     * Last snapshot passed to render(), null until then; the capacity picker, the sound toggle,
     * the copy and share actions and rebuilds all read it.
     */
    private MobsikRoomClient state;

    /**
     * The first build() uses the configured screen height, while later rebuilds in onSizeChanged
     * use the view's own measured height.
     */
    MobsikRoomLobbyView(Activity activity, Runnable catalogAction,
            Runnable telegramAction, Runnable leaveAction, Runnable playAction,
            Supplier<String> invitation) {
        super(activity);
        this.activity = activity;
        this.catalogAction = catalogAction;
        this.telegramAction = telegramAction;
        this.leaveAction = leaveAction;
        this.playAction = playAction;
        this.invitation = invitation;
        setOrientation(VERTICAL);
        build(getResources().getConfiguration().screenHeightDp < 500);
    }

    /**
     * Converts density-independent units to pixels with rounding, e.g. 44 at density 2.75 gives
     * 121.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Rounded background with the radius given in dp; stroke adds a 1dp translucent white border.
     */
    private GradientDrawable surface(int color, int radius, boolean stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        if (stroke) {
            drawable.setStroke(dp(1), 0x26FFFFFF);
        }
        return drawable;
    }

    /**
     * setTextSize(float) takes sp, and removing font padding keeps text heights tight in the
     * fixed-height rows.
     */
    private TextView label(String text, int size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    private LinearLayout box(boolean vertical) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(vertical ? VERTICAL : HORIZONTAL);
        return layout;
    }

    private ImageView icon(int drawable, int color, int size) {
        ImageView view = new ImageView(activity);
        view.setImageResource(drawable);
        view.setColorFilter(color);
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        return view;
    }

    /**
     * Zeroing every minimum size lets the button fit the 32dp and 44dp slots it is given. Primary
     * buttons get a filled background, the others a translucent one with a border.
     */
    private Button action(String text, boolean primary, Runnable run) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        button.setTextColor(primary ? 0xFF141C0E : 0xFFF5F7F4);
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setBackground(surface(primary ? 0xFFCCE875 : 0x44111516, 8, !primary));
        button.setOnClickListener(view -> run.run());
        return button;
    }

    /**
     * Width 0 with a weight lets children share the parent's width in proportion, which only works
     * in a horizontal parent.
     */
    private void weighted(LinearLayout parent, View child, float weight) {
        parent.addView(child, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, weight));
    }

    /**
     * The spacer is sized along the parent's orientation and 1px across, e.g. in a horizontal row
     * gap(row, 12) gives dp(12) by 1px.
     */
    private void gap(LinearLayout parent, int width) {
        View spacer = new View(activity);
        parent.addView(spacer, new LayoutParams(parent.getOrientation() == HORIZONTAL ? dp(width) : 1,
                parent.getOrientation() == VERTICAL ? dp(width) : 1));
    }

    /**
     * Removes every child and recreates the tree, pointing the fields at the new widgets. They
     * stay empty until render() runs again, which is why onSizeChanged calls it after rebuilding.
     */
    private void build(boolean compact) {
        this.compact = compact;
        removeAllViews();
        setPadding(dp(compact ? 16 : 28), dp(8), dp(compact ? 16 : 28), dp(10));
        // Cleared so the next render redraws seats into the new, empty seats container even when
        // the roster is unchanged.
        rosterSignature = "";

        LinearLayout header = box(false);
        header.setGravity(Gravity.CENTER_VERTICAL);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, dp(44)));
        header.addView(label("MOBSIK ", compact ? 18 : 23, 0xFFF5F7F4, true));
        header.addView(label("PLAY", compact ? 18 : 23, 0xFFCCE875, true));
        gap(header, compact ? 12 : 24);
        // Weight 1 lets the subtitle take the remaining width, pushing the buttons after it to the
        // right edge.
        header.addView(label("GENERALS ZERO HOUR", compact ? 11 : 14, 0xFFADB6B6, false),
                new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        ImageButton telegram = new ImageButton(activity);
        telegram.setImageResource(R.drawable.mobsik_brand_telegram);
        telegram.setBackgroundColor(0);
        telegram.setContentDescription("Telegram MOBSIK");
        telegram.setPadding(dp(12), dp(12), dp(12), dp(12));
        telegram.setOnClickListener(view -> telegramAction.run());
        header.addView(telegram, new LayoutParams(dp(48), dp(44)));
        Button help = action(MobsikText.t("Как играть"), false, () -> {
            MobsikHelpActivity.open(activity);
        });
        help.setBackgroundColor(0);
        header.addView(help, new LayoutParams(dp(100), dp(44)));
        Button back = action(MobsikText.t("Каталог комнат"), false, catalogAction);
        back.setBackgroundColor(0);
        header.addView(back, new LayoutParams(dp(compact ? 128 : 152), dp(44)));
        // Kept as a field so render() can disable it in native mode.
        leave = action(MobsikText.t("Выйти"), false, leaveAction);
        leave.setBackgroundColor(0);
        header.addView(leave, new LayoutParams(dp(64), dp(44)));

        LinearLayout room = box(true);
        room.setGravity(Gravity.CENTER_VERTICAL);
        addView(room, new LayoutParams(LayoutParams.MATCH_PARENT, dp(compact ? 68 : 94)));
        title = label(MobsikText.t("Комната друзей"), compact ? 23 : 34, 0xFFF5F7F4, true);
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END);
        room.addView(title);
        LinearLayout meta = box(false);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        room.addView(meta);
        summary = label("", compact ? 13 : 16, 0xFFD0D6D4, false);
        meta.addView(summary, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Hidden by render() unless this client is in slot 1 and the room is unlocked. Item
        // positions 0 to 6 map to capacities 2 to 8 via position + 2, e.g. choosing "5" at
        // position 3 calls resize(5).
        capacityButton = action(MobsikText.t("Места"), false, () -> {
            if (state == null) return;
            String[] values = {"2", "3", "4", "5", "6", "7", "8"};
            new MobsikDialog.Builder(activity).setTitle(MobsikText.t("Количество мест"))
                    .setItems(values, (dialog, position) -> state.resize(position + 2)).show();
        });
        meta.addView(capacityButton, new LayoutParams(dp(90), dp(32)));
        // Flips the "ready_signal" flag (default true) in the private "mobsik_rooms" preferences.
        // apply() updates the in-memory value at once, so the re-render that follows already shows
        // the new label.
        signal = action("", false, () -> {
            SharedPreferences preferences = activity.getSharedPreferences("mobsik_rooms",
                    Activity.MODE_PRIVATE);
            preferences.edit().putBoolean("ready_signal", !preferences.getBoolean("ready_signal", true)).apply();
            if (state != null) render(state);
        });
        meta.addView(signal, new LayoutParams(dp(120), dp(32)));

        body = box(false);
        // Height 0 with weight 1 gives the body all the vertical space left between the room row
        // and the launch bar.
        addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        seats = box(false);
        seats.setGravity(Gravity.TOP);
        // Seats and invite panel split the width 60:40 in the tall form and 55:45 in the compact
        // one, with a gap between them.
        weighted(body, seats, compact ? 55 : 60);
        gap(body, compact ? 16 : 24);

        // Vertical in the tall form; horizontal in the compact form so the QR sits beside the
        // invite column.
        right = box(!compact);
        right.setPadding(dp(compact ? 12 : 22), dp(compact ? 8 : 18), dp(compact ? 12 : 22), dp(compact ? 8 : 18));
        right.setBackground(surface(0xE6171D1D, 12, true));
        right.setGravity(Gravity.CENTER_VERTICAL);
        weighted(body, right, compact ? 45 : 40);
        qr = new ImageView(activity);
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qr.setBackground(surface(Color.WHITE, 8, false));
        qr.setContentDescription(MobsikText.t("Увеличить QR приглашения на сайт"));
        // Tapping opens an enlarged QR built from the current invitation and room code.
        qr.setOnClickListener(view -> {
            if (state != null) MobsikRoomShare.showQR(activity, invitation.get(), state.code);
        });
        qr.setFocusable(true);

        LinearLayout invite = box(true);
        invite.setGravity(Gravity.CENTER_VERTICAL);
        TextView inviteTitle = label(MobsikText.t("Пригласить друга"),
                compact ? 15 : 23, 0xFFF5F7F4, true);
        TextView inviteText = label(MobsikText.t("Друг подтвердит участие на сайте"),
                compact ? 11 : 14, 0xFFADB6B6, false);
        // The compact form puts a fixed 132dp QR on the left and wraps the invite column in a
        // ScrollView, so the code row and share buttons can scroll on short screens.
        if (compact) {
            right.addView(qr, new LinearLayout.LayoutParams(dp(132), dp(132)));
            gap(right, 12);
            ScrollView inviteScroll = new ScrollView(activity);
            inviteScroll.setFillViewport(true);
            invite.setGravity(Gravity.TOP);
            inviteScroll.addView(invite, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            right.addView(inviteScroll, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            invite.addView(inviteTitle);
            gap(invite, 5);
            invite.addView(inviteText);
        } else {
            // Tall layout: invite text above a larger, centred QR.
            right.addView(inviteTitle);
            gap(right, 8);
            right.addView(inviteText);
            LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(dp(188), dp(188));
            qrParams.gravity = Gravity.CENTER_HORIZONTAL;
            qrParams.setMargins(0, dp(12), 0, dp(12));
            right.addView(qr, qrParams);
            right.addView(invite, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // Added after the branch so both forms share it. In the compact form the invite column
        // also holds the heading, while in the tall form it holds only the code row and the share
        // buttons.
        LinearLayout codeRow = box(false);
        codeRow.setGravity(Gravity.CENTER_VERTICAL);
        invite.addView(codeRow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(compact ? 38 : 48)));
        code = label("", compact ? 12 : 15, 0xFFF5F7F4, true);
        code.setTypeface(Typeface.MONOSPACE);
        code.setMaxLines(2);
        codeRow.addView(code, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        ImageButton copy = new ImageButton(activity);
        copy.setImageResource(R.drawable.mobsik_copy);
        copy.setPadding(dp(12), dp(12), dp(12), dp(12));
        copy.setBackgroundColor(0);
        copy.setContentDescription(MobsikText.t("Копировать код комнаты"));
        codeRow.addView(copy, new LinearLayout.LayoutParams(dp(44), dp(44)));
        // Copies the raw room code, not the spaced version shown in the code label.
        copy.setOnClickListener(view -> {
            if (state == null) return;
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("Generals", state.code));
            MobsikDialog.notice(activity, MobsikText.t("Код скопирован"));
        });
        // Both share buttons read the invitation supplier at click time, so they always use its
        // current value.
        sendLink = action(MobsikText.t("Отправить ссылку"), true,
                () -> { if (state != null) MobsikRoomShare.link(activity, invitation.get(), state.code); });
        invite.addView(sendLink, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(44)));
        gap(invite, 8);
        sendQr = action(MobsikText.t("Отправить QR"), false,
                () -> { if (state != null) MobsikRoomShare.sendQR(activity, invitation.get(), state.code); });
        invite.addView(sendQr, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(44)));

        // The launch bar keeps a fixed height below the weighted body, with a top margin
        // separating them.
        LinearLayout launch = box(false);
        launch.setGravity(Gravity.CENTER_VERTICAL);
        launch.setPadding(dp(14), 0, dp(12), 0);
        launch.setBackground(surface(0xEE1A2020, 10, true));
        LinearLayout.LayoutParams launchParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dp(compact ? 56 : 72));
        launchParams.topMargin = dp(compact ? 10 : 20);
        addView(launch, launchParams);
        launch.addView(icon(R.drawable.mobsik_users, 0xFFADB6B6, 26));
        gap(launch, 12);
        LinearLayout launchText = box(true);
        launch.addView(launchText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        waiting = label("", compact ? 14 : 18, 0xFFF5F7F4, true);
        launchText.addView(waiting);
        detail = label("", compact ? 11 : 13, 0xFFADB6B6, false);
        detail.setPadding(0, dp(3), 0, 0);
        launchText.addView(detail);
        // render() replaces this listener on every call; the one set here only applies before the
        // first render.
        play = action(MobsikText.t("Начать игру"), true, playAction);
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(
                dp(compact ? 180 : 280), dp(44));
        playParams.leftMargin = dp(12);
        launch.addView(play, playParams);
        // Puts the cached preview back on the new ImageView, because render() skips drawing while
        // the room code is unchanged.
        if (qrBitmap != null) qr.setImageBitmap(qrBitmap);
        MobsikSupportId.footer(this);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Only a change in height can switch the form; a change in width alone just updates the
        // stored size.
        if (width == lastWidth && height == lastHeight) return;
        lastWidth = width;
        lastHeight = height;
        // Compared in pixels against dp(500), matching the 500dp threshold the constructor applies
        // to the configured screen height.
        boolean nextCompact = height < dp(500);
        if (nextCompact != compact) {
            // Posting runs the rebuild after the current size pass instead of replacing children
            // while sizes are being applied, then fills the new widgets from the last snapshot.
            post(() -> {
                build(nextCompact);
                if (state != null) render(state);
            });
        }
    }

    void render(final MobsikRoomClient state) {
        // Stored first so that listeners and later rebuilds see this snapshot.
        this.state = state;
        title.setText(state.title);
        summary.setText(MobsikText.t(state.locked ? "Игра запущена" : "Сбор игроков") + " · "
                + state.members + " / " + state.capacity);
        // Inserts a space after every group of four characters except at the end, e.g.
        // "ABCDEFGHIJ" becomes "ABCD EFGH IJ" and "ABCDEFGH" becomes "ABCD EFGH".
        code.setText(state.code.replaceAll("(.{4})(?!$)", "$1 "));
        // On failure qrCode stays unchanged, so each later render tries again, and the previous
        // image remains with a changed description.
        if (!qrCode.equals(state.code) && !state.code.isEmpty()) {
            try {
                Bitmap preview = MobsikRoomShare.preview(invitation.get(), state.code);
                qr.setImageBitmap(preview);
                qrBitmap = preview;
                qrCode = state.code;
            } catch (Exception error) {
                Log.w("GeneralsRooms", "Cannot draw public invitation", error);
                qr.setContentDescription(MobsikText.t("QR недоступен. Отправьте ссылку."));
            }
        }
        // Seats are redrawn only when the roster, capacity or own slot changes.
        String roster = state.roster + "/" + state.capacity + "/" + state.slot;
        if (!roster.equals(rosterSignature)) {
            rosterSignature = roster;
            drawSeats(state);
        }
        capacityButton.setText(MobsikText.t("Мест: ") + state.capacity);
        // Only slot 1 can change capacity, only while the room is unlocked, and only while
        // connected.
        capacityButton.setVisibility(state.slot == 1 && !state.locked ? VISIBLE : GONE);
        capacityButton.setEnabled(state.connected);
        // Reads the same flag the sound toggle writes, with the same default true.
        SharedPreferences signalPreferences = activity.getSharedPreferences(
                "mobsik_rooms", Activity.MODE_PRIVATE);
        signal.setText(MobsikText.t(signalPreferences.getBoolean("ready_signal", true)
                ? "Звук: вкл." : "Звук: выкл."));
        // missing can be zero or negative once the room is full. For example, with capacity 6 and
        // 4 members, connected, unlocked and unable to launch, missing is 2 and the "waiting for
        // more" text is used, with one suffix for counts up to 4 and another above 4.
        int missing = state.capacity - state.members;
        waiting.setText(!state.connected ? MobsikText.t("Связь потеряна")
                : state.locked ? MobsikText.t("Запускаем игру…")
                : state.canLaunch ? MobsikText.t("Можно начинать")
                : missing > 0 ? MobsikText.t("Ждём ещё ") + missing + MobsikText.t(missing <= 4 ? " игрока" : " игроков")
                : MobsikText.t(state.canLaunch ? "Все готовы к игре" : "Проверяем готовность"));
        // While disconnected, the client's raw status text replaces the hints.
        detail.setText(!state.connected ? state.status
                : MobsikText.t(state.canLaunch ? "Можно начать с теми, кто подключён"
                : missing > 0 ? "Пригласите друзей по ссылке или QR"
                : state.slot == 1 ? "Запуск откроет игру у всех участников"
                : "Игру запустит создатель комнаты"));
        play.setText(MobsikText.t(!state.connected ? "Вернуться в комнату"
                : state.slot == 1 ? "Начать игру" : "Ждём создателя"));
        // && binds tighter than ||. When disconnected, the button is enabled, as a way to return
        // to the room, whenever it is neither connecting nor in native mode. When connected, only
        // slot 1 can press it, and only with canLaunch set and the room unlocked.
        play.setEnabled(!state.connecting
                && !state.nativeMode
                && (!state.connected || state.canLaunch && state.slot == 1 && !state.locked));
        play.setBackground(surface(play.isEnabled() ? 0xFFCCE875 : 0xFF353D3F, 8, false));
        play.setTextColor(play.isEnabled() ? 0xFF141C0E : 0xFF9BA3A3);
        // Reset on every render because the match-settings branch below may have installed a
        // different listener on an earlier call.
        play.setOnClickListener(view -> playAction.run());
        // With match settings present and a connection, a ready step is added: the detail shows
        // the settings summary, plus a hint when manual, and the play button's text, enabled state
        // and listener are replaced.
        if (state.matchSettings != null && state.connected) {
            detail.setText(state.matchSettings.summary()
                    + (state.matchSettings.manual ? "\n" + state.matchSettings.hint(state.slot == 1) : ""));
            boolean notReady = !state.ready;
            play.setText(!state.connected ? MobsikText.t("Вернуться в комнату")
                    : notReady ? MobsikText.t("Готов")
                    : state.slot != 1 ? MobsikLanText.t("Отменить готовность", "Not ready")
                    : MobsikText.t("Начать игру"));
            // For example, a guest who is ready sees the cancel text and can press it. A ready
            // host stays disabled until canLaunch is set.
            play.setEnabled(state.connected && !state.locked && !state.nativeMode
                    && (notReady || state.slot != 1 || state.canLaunch));
            // Reads the state captured by this render call, not the field. A first press marks the
            // player ready; after that, slot 1 launches and other slots withdraw readiness.
            play.setOnClickListener(view -> {
                if (!state.ready) state.setReady(true);
                else if (state.slot == 1) state.launch();
                else state.setReady(false);
            });
            play.setBackground(surface(play.isEnabled() ? 0xFFCCE875 : 0xFF353D3F, 8, false));
            play.setTextColor(play.isEnabled() ? 0xFF141C0E : 0xFF9BA3A3);
        }
        sendLink.setEnabled(state.connected && !state.locked);
        sendQr.setEnabled(sendLink.isEnabled());
        // Alpha marks disabled share buttons, since their custom backgrounds look the same either
        // way.
        sendLink.setAlpha(sendLink.isEnabled() ? 1f : .45f);
        sendQr.setAlpha(sendQr.isEnabled() ? 1f : .45f);
        leave.setEnabled(!state.nativeMode);
    }

    private void drawSeats(MobsikRoomClient state) {
        seats.removeAllViews();
        // Capacities above 4 use two columns and rows are rounded up. For capacity 5 there are 3
        // rows: slots 1 to 3 go down the first column, slots 4 and 5 down the second, and the last
        // cell gets a filler.
        int columns = state.capacity > 4 ? 2 : 1;
        int rows = (state.capacity + columns - 1) / columns;
        for (int column = 0; column < columns; column++) {
            if (column > 0) gap(seats, 8);
            LinearLayout line = box(true);
            weighted(seats, line, 1);
            for (int row = 0; row < rows; row++) {
                int slot = column * rows + row + 1;
                // The filler takes one weight unit like a seat, so rows in both columns keep equal
                // heights.
                if (slot > state.capacity) {
                    View filler = new View(activity);
                    line.addView(filler, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
                    continue;
                }
                MobsikRoomClient.Member member = null;
                // A linear scan in which a later member with the same slot replaces an earlier
                // one; null means the seat is free.
                for (MobsikRoomClient.Member value : state.memberList) {
                    if (value.slot == slot) member = value;
                }
                LinearLayout item = box(false);
                item.setGravity(Gravity.CENTER_VERTICAL);
                int horizontalPadding = dp(compact ? 8 : 14);
                item.setPadding(horizontalPadding, dp(4), horizontalPadding, dp(4));
                item.setBackground(surface(0xDB171D1D, 9, true));
                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, 0, 1);
                if (row > 0) itemParams.topMargin = dp(6);
                line.addView(item, itemParams);
                item.addView(label(String.valueOf(slot), compact ? 11 : 14, 0xFFADB6B6, false),
                        new LinearLayout.LayoutParams(dp(compact ? 16 : 22), LayoutParams.WRAP_CONTENT));
                View avatar;
                int avatarSize = compact ? 30 : 46;
                if (member != null) {
                    // The first character, upper-cased, becomes the avatar; an empty name yields
                    // an empty label because of Math.min.
                    TextView letter = label(member.name.substring(0, Math.min(1, member.name.length()))
                            .toUpperCase(Locale.ROOT), compact ? 16 : 23, 0xFFF5F7F4, true);
                    letter.setGravity(Gravity.CENTER);
                    // Slots 1 to 3 get their own colours, and every later slot shares one.
                    letter.setBackground(surface(slot == 1 ? 0xFF485B27 : slot == 2 ? 0xFF2D495D
                            : slot == 3 ? 0xFF634126 : 0xFF37444A, 30, false));
                    avatar = letter;
                } else {
                    ImageView empty = icon(R.drawable.mobsik_users, 0xFFADB6B6, avatarSize);
                    empty.setPadding(dp(5), dp(5), dp(5), dp(5));
                    empty.setBackground(surface(0x00111516, 30, true));
                    avatar = empty;
                }
                item.addView(avatar, new LinearLayout.LayoutParams(dp(avatarSize), dp(avatarSize)));
                gap(item, compact ? 7 : 12);
                LinearLayout person = box(true);
                item.addView(person, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                TextView name = label(member == null ? MobsikText.t("Свободно")
                        : member.name, compact ? 13 : 17,
                        member == null ? 0xFFADB6B6 : 0xFFF5F7F4, member != null);
                name.setSingleLine();
                name.setEllipsize(TextUtils.TruncateAt.END);
                person.addView(name);
                // The status line appears only for disconnected members, the creator's slot, or
                // this client's own slot, with the disconnected text taking priority.
                if (member != null && (!member.connected || slot == 1 || slot == state.slot)) {
                    TextView status = label(!member.connected ? MobsikText.t("Нет связи")
                            : MobsikText.t(slot == state.slot ? slot == 1 ? "Вы · создатель" : "Вы"
                            : "Создатель"), compact ? 10 : 12, 0xFFADB6B6, false);
                    status.setPadding(0, dp(3), 0, 0);
                    person.addView(status);
                }
                if (member != null && member.ready) {
                    ImageView ready = icon(R.drawable.mobsik_check, 0xFF172010, compact ? 20 : 26);
                    ready.setPadding(dp(3), dp(3), dp(3), dp(3));
                    ready.setBackground(surface(0xFFCCE875, 20, false));
                    ready.setContentDescription(MobsikText.t("Готов"));
                    item.addView(ready);
                }
                // Gives screen readers the slot number, the member name or free state, and
                // readiness in one phrase.
                item.setContentDescription(MobsikText.t("Место ") + slot + ", "
                        + (member == null ? MobsikText.t("свободно")
                        : member.name + MobsikText.t(member.ready ? ", готов" : ", ожидает")));
            }
        }
    }

}
