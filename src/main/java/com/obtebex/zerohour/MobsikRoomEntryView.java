/*
 * Builds the whole room-entry screen in code, from top to bottom: a header with the brand, Wi-Fi,
 * a language selector and a back button; a hero row with create and catalog actions; an action
 * panel that splits an invitation input from QR entry, with a status line below; and a footer of
 * links. Each button runs a callback passed to the constructor, so the hosting activity decides
 * what happens. The view passes the typed invitation text to onProceed and a language tag to
 * onLanguageSelected. Screen height picks the compact and tight sizing once, at construction.
 * After that the host drives the screen through status, enabled and keyboard, and reaches the
 * input field through invitation().
 */
package com.obtebex.zerohour;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.function.Consumer;

final class MobsikRoomEntryView extends LinearLayout {
    /**
     * Palette as opaque ARGB ints; other surfaces below use literal colors with partial alpha,
     * such as 0xF014251C, over whatever lies behind the view.
     */
    private static final int INK = 0xFF071008;
    private static final int WHITE = 0xFFF5F7F4;
    private static final int LIME = 0xFFB8EF42;
    private static final int MUTED = 0xFFB2C1B8;

    private final Activity activity;
    private final boolean compact;
    private final boolean tight;
    private final LinearLayout header;
    private final TextView inputLabel;
    private final EditText invitation;
    private final View invitationHeading;
    private final Button proceed;
    private final TextView inputHint;
    private final View statusDivider;
    private final TextView status;
    private final LinearLayout hero;
    private final Button catalog;
    private final LinearLayout qrArea;
    private final View qrDivider;
    private final Button camera;
    private final Button gallery;
    private final LinearLayout footer;
    private final Button create;
    /**
     * Starts false, which matches every section being visible after construction, so a first
     * keyboard(false) call returns without doing anything.
     */
    private boolean keyboardVisible;

    MobsikRoomEntryView(Activity activity, Runnable onCreate, Runnable onCatalog,
                        Consumer<String> onProceed, Runnable onCamera, Runnable onGallery,
                        Runnable onStore, Runnable onTelegram, Runnable onBack,
                        Consumer<String> onLanguageSelected, Runnable onWifi) {
        super(activity);
        this.activity = activity;
        // compact applies below 500dp of screen height and tight below 390dp, so tight always
        // implies compact and the tight branch is checked first in nested ternaries; for example,
        // at 420dp compact is true and tight is false.
        this.compact = getResources().getConfiguration().screenHeightDp < 500;
        this.tight = getResources().getConfiguration().screenHeightDp < 390;
        setOrientation(VERTICAL);
        setPadding(dp(compact ? 20 : 30), dp(tight ? 2 : 6), dp(compact ? 20 : 30), dp(2));
        setFocusableInTouchMode(true);

        header = row();
        TextView logo = label("M", compact ? 22 : 28, INK, true);
        logo.setGravity(Gravity.CENTER);
        logo.setBackground(surface(LIME, 12, 0));
        header.addView(logo, new LayoutParams(dp(40), dp(40)));
        LinearLayout brand = column();
        TextView brandName = label("MOBSIK", compact ? 19 : 24, WHITE, true);
        brandName.setLetterSpacing(0.10f);
        brand.addView(brandName);
        brand.addView(label("GENERALS · ZERO HOUR", compact ? 10 : 12, LIME, true));
        LayoutParams brandParam = new LayoutParams(0, WRAP_CONTENT, 1);
        brandParam.leftMargin = dp(10);
        header.addView(brand, brandParam);
        Button wifi = button("Wi-Fi", false, 0, onWifi);
        wifi.setBackground(surface(0xEE151B19, 4, 0));
        header.addView(wifi, new LayoutParams(dp(76), dp(48)));
        // The selector has a fixed width of 244 or 300dp, and MATCH_PARENT height so it fills the
        // 64 or 72dp header row set below.
        LayoutParams languageParams = new LayoutParams(dp(compact ? 244 : 300), MATCH_PARENT);
        languageParams.setMargins(dp(10), 0, dp(12), 0);
        header.addView(languageSelector(onLanguageSelected), languageParams);
        header.addView(button(MobsikText.t("Назад"), false, R.drawable.mobsik_arrow_left, onBack),
                new LayoutParams(dp(compact ? 106 : 140), dp(48)));
        addView(header, new LayoutParams(MATCH_PARENT, dp(compact ? 64 : 72)));

        hero = row();
        hero.setPadding(dp(compact ? 16 : 26), dp(8), dp(compact ? 12 : 24), dp(8));
        hero.setBackground(surface(0xF014251C, 22, 0x88B8EF42));
        hero.addView(icon(R.drawable.mobsik_users, LIME),
                new LayoutParams(dp(compact ? 32 : 52), dp(compact ? 32 : 52)));
        LinearLayout copy = column();
        copy.setGravity(Gravity.CENTER_VERTICAL);
        TextView headline = label(MobsikText.t("Играть с друзьями"), compact ? 23 : 34, WHITE, true);
        headline.setMaxLines(2);
        copy.addView(headline);
        TextView promise = label(MobsikText.t("По интернету · 2–8 игроков"), compact ? 13 : 18, MUTED, false);
        promise.setPadding(0, dp(4), 0, 0);
        copy.addView(promise);
        LayoutParams copyParam = new LayoutParams(0, MATCH_PARENT, 1);
        copyParam.leftMargin = dp(12);
        hero.addView(copy, copyParam);
        create = button(MobsikText.t("Создать комнату"), true, R.drawable.mobsik_external_link, onCreate);
        create.setContentDescription(MobsikText.t("Создать комнату на сайте"));
        LinearLayout createAction = column();
        createAction.setGravity(Gravity.CENTER);
        createAction.addView(create, new LayoutParams(MATCH_PARENT, dp(48)));
        create.setMaxLines(1);
        // The button keeps one line, so its width is the measured label width in pixels plus room
        // for the padding, icon and gap: compact is 12+12 padding + 18 icon + 6 gap = 48dp, plus
        // 8dp slack = 56; regular is 12+12+24+6 = 54, plus 8 = 62. The Math.max with 178 or 230dp
        // lets a longer translated label widen the button instead of being clipped.
        int requiredCreateWidth = (int) Math.ceil(create.getPaint().measureText(MobsikText.t("Создать комнату"))) + dp(compact ? 56 : 62);
        hero.addView(createAction, new LayoutParams(Math.max(dp(compact ? 178 : 230), requiredCreateWidth), MATCH_PARENT));
        catalog = button(MobsikText.t("Каталог комнат"), false, R.drawable.mobsik_list, onCatalog);
        catalog.setMaxLines(1);
        // Same sizing rule as the create button: label width plus padding and icon allowance, but
        // never narrower than 172 or 220dp.
        int requiredCatalogWidth = (int) Math.ceil(catalog.getPaint().measureText(MobsikText.t("Каталог комнат"))) + dp(compact ? 56 : 62);
        LayoutParams catalogParam = new LayoutParams(Math.max(dp(compact ? 172 : 220), requiredCatalogWidth), dp(48));
        catalogParam.leftMargin = dp(10);
        hero.addView(catalog, catalogParam);
        // The hero height steps down with screen height: 112dp normally, 82dp when compact, 66dp
        // when tight.
        LayoutParams heroParam = new LayoutParams(MATCH_PARENT, dp(tight ? 66 : (compact ? 82 : 112)));
        heroParam.topMargin = dp(6);
        addView(hero, heroParam);

        LinearLayout action = column();
        action.setPadding(dp(compact ? 18 : 26), dp(tight ? 6 : (compact ? 10 : 20)), dp(compact ? 18 : 26), dp(4));
        action.setBackground(surface(0xF014251C, 22, 0x88B8EF42));
        // With zero height and weight 1, the action panel takes whatever vertical space the
        // header, hero and footer leave, and it grows when keyboard() hides them.
        LayoutParams actionParams = new LayoutParams(MATCH_PARENT, 0, 1);
        actionParams.topMargin = dp(8);
        addView(action, actionParams);
        LinearLayout split = row();
        action.addView(split, new LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout invitationColumn = column();
        invitationColumn.setGravity(Gravity.CENTER_VERTICAL);
        // Weights 0.67 and 0.33 give the invitation side about two thirds of the width left after
        // the divider and its margins, and give the QR side the rest.
        split.addView(invitationColumn, new LayoutParams(0, MATCH_PARENT, 0.67f));
        invitationHeading = heading(MobsikText.t("Открыть приглашение"), R.drawable.mobsik_link);
        invitationColumn.addView(invitationHeading, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        inputLabel = label(MobsikText.t("Ссылка или личный код"), compact ? 13 : 17, MUTED, false);
        LayoutParams inputLabelParams = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        inputLabelParams.topMargin = dp(tight ? 4 : (compact ? 10 : 24));
        inputLabelParams.bottomMargin = dp(tight ? 4 : (compact ? 6 : 12));
        invitationColumn.addView(inputLabel, inputLabelParams);
        LinearLayout inputRow = row();
        invitation = new EditText(activity);
        // A fixed id is needed because setLabelFor below refers to the field by id, and a view
        // created in code has no id until one is set.
        invitation.setId(android.R.id.edit);
        invitation.setSingleLine(true);
        invitation.setTextColor(WHITE);
        invitation.setHintTextColor(MUTED);
        invitation.setTextSize(compact ? 13 : 17);
        invitation.setHint(MobsikText.t("Вставьте ссылку или введите код"));
        invitation.setContentDescription(MobsikText.t("Ссылка приглашения или личный код входа"));
        invitation.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // NO_EXTRACT_UI stops the keyboard from replacing the screen with a full-screen edit box,
        // so the field stays in place; ACTION_GO shows a Go key, which the listener below handles.
        invitation.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_GO);
        invitation.setPadding(dp(12), 0, dp(10), 0);
        invitation.setBackground(surface(0x5514251C, 10, MUTED));
        inputLabel.setLabelFor(invitation.getId());
        inputRow.addView(invitation, new LayoutParams(0, dp(48), 1));
        // The text is read when the button is clicked, not when it is built, and is passed on as
        // typed, untrimmed and possibly empty.
        proceed = button(MobsikText.t("Продолжить"), true, 0, () -> onProceed.accept(invitation.getText().toString()));
        proceed.setMaxLines(1);
        // Proceed has no icon, so only the 24dp of side padding plus 4dp of slack is added to the
        // measured label width.
        int requiredProceedWidth = (int) Math.ceil(proceed.getPaint().measureText(MobsikText.t("Продолжить"))) + dp(28);
        LayoutParams proceedParams = new LayoutParams(Math.max(dp(compact ? 126 : 180), requiredProceedWidth), dp(48));
        proceedParams.leftMargin = dp(8);
        inputRow.addView(proceed, proceedParams);
        // The Go key goes through performClick, so a keyboard submit and a tap on Продолжить reach
        // onProceed the same way; any other editor action returns false and the field handles it
        // by default.
        invitation.setOnEditorActionListener((TextView view, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                proceed.performClick();
                return true;
            }
            return false;
        });
        invitationColumn.addView(inputRow, new LayoutParams(MATCH_PARENT, dp(48)));
        inputHint = label(MobsikText.t("Участие подтверждается на сайте"), compact ? 12 : 16, MUTED, false);
        inputHint.setPadding(0, dp(tight ? 4 : (compact ? 8 : 18)), 0, 0);
        invitationColumn.addView(inputHint);

        View actionDivider = new View(activity);
        actionDivider.setBackgroundColor(0x66B2C1B8);
        LayoutParams actionDividerParams = new LayoutParams(dp(1), MATCH_PARENT);
        actionDividerParams.setMargins(dp(compact ? 16 : 26), 0, dp(compact ? 16 : 26), 0);
        split.addView(actionDivider, actionDividerParams);
        // The divider is kept in a field only so that keyboard() can hide it together with the QR
        // column.
        qrDivider = actionDivider;

        qrArea = column();
        qrArea.setGravity(Gravity.CENTER_VERTICAL);
        split.addView(qrArea, new LayoutParams(0, MATCH_PARENT, 0.33f));
        qrArea.addView(heading(MobsikText.t("Войти по QR"), R.drawable.mobsik_qrcode), new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The large camera icon appears when the screen is not compact, or when it is compact but
        // at least 430dp tall with a font scale below 1.30. For example, a 420dp screen skips the
        // icon, while a 460dp screen at scale 1.0 shows it with weight 1 so it fills the spare
        // height. Non-compact screens give it a fixed 140dp.
        if (!compact || (getResources().getConfiguration().screenHeightDp >= 430
                && getResources().getConfiguration().fontScale < 1.30f)) {
            ImageView cameraIcon = icon(R.drawable.mobsik_camera, MUTED);
            LinearLayout cameraIconRow = row();
            cameraIconRow.setGravity(Gravity.CENTER);
            cameraIconRow.addView(cameraIcon, new LayoutParams(dp(compact ? 40 : 80), dp(compact ? 40 : 80)));
            qrArea.addView(cameraIconRow, compact
                    ? new LayoutParams(MATCH_PARENT, 0, 1)
                    : new LayoutParams(MATCH_PARENT, dp(140)));
        }
        camera = button(MobsikText.t("Сканировать QR"), false, R.drawable.mobsik_camera, onCamera);
        gallery = button(MobsikText.t("QR из изображения"), false, R.drawable.mobsik_photo, onGallery);
        LayoutParams cameraParams = new LayoutParams(MATCH_PARENT, dp(48));
        cameraParams.topMargin = dp(tight ? 2 : 6);
        qrArea.addView(camera, cameraParams);
        LayoutParams galleryParams = new LayoutParams(MATCH_PARENT, dp(48));
        galleryParams.topMargin = dp(tight ? 2 : 6);
        qrArea.addView(gallery, galleryParams);

        statusDivider = new View(activity);
        statusDivider.setBackgroundColor(0x55B2C1B8);
        LayoutParams statusDividerParams = new LayoutParams(MATCH_PARENT, dp(1));
        statusDividerParams.topMargin = dp(6);
        action.addView(statusDivider, statusDividerParams);
        // The status line is a single line cut off with an ellipsis, so a tap opens a dialog with
        // the full text; the tap does nothing while the text is empty.
        status = label("", compact ? 11 : 14, MUTED, false);
        status.setGravity(Gravity.CENTER_VERTICAL);
        status.setSingleLine();
        status.setEllipsize(TextUtils.TruncateAt.END);
        // A polite live region lets accessibility services announce each new status text without
        // interrupting speech already in progress.
        status.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setOnClickListener(ignored -> {
            if (status.getText().length() > 0) {
                new MobsikDialog.Builder(activity).setMessage(status.getText())
                    .setPositiveButton(MobsikText.t("Понятно"), null).show();
            }
        });
        action.addView(status, new LayoutParams(MATCH_PARENT, dp(tight ? 24 : (compact ? 28 : 36))));

        footer = row();
        footer.setBackground(surface(0xC4071008, 18, 0));
        footer.addView(button("AndroidApplications.Store", false, 0, onStore), new LayoutParams(0, dp(48), 1));
        footer.addView(button(MobsikText.t("Как играть"), false, 0,
                () -> MobsikHelpActivity.open(activity)), new LayoutParams(0, dp(48), 1));
        footer.addView(button("Telegram · Mobsik", false, R.drawable.mobsik_brand_telegram, onTelegram), new LayoutParams(0, dp(48), 1));
        // Replaces the ripple pill backgrounds that button() gave the three footer buttons just
        // added at indices 0 to 2, so they draw flat on the footer surface.
        for (int i : new int[] {0, 1, 2}) {
            footer.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
        }
        addView(footer, new LayoutParams(MATCH_PARENT, dp(48)));
        MobsikSupportId.footer(this);
    }

    /**
     * Builds a globe icon, a caption and a segmented RadioGroup with three options, whose tags are
     * "", "ru" and "en". An option is checked and highlighted only when its tag equals the saved
     * tag exactly, so a saved tag outside these three leaves none checked. A tap only passes the
     * option's tag to the callback; nothing here repaints the options, so their colors show the
     * tag saved at construction.
     */
    private View languageSelector(Consumer<String> onLanguageSelected) {
        LinearLayout row = row();
        row.setBaselineAligned(false);
        ImageView globe = icon(R.drawable.mobsik_world, WHITE);
        LayoutParams globeParams = new LayoutParams(dp(22), dp(22));
        globeParams.bottomMargin = dp(6);
        row.addView(globe, globeParams);
        TextView label = label(MobsikText.t("Язык"), compact ? 12 : 15, WHITE, true);
        LayoutParams labelParams = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        labelParams.setMargins(dp(6), 0, dp(10), dp(6));
        row.addView(label, labelParams);
        LinearLayout labels = column();
        labels.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(labels, new LayoutParams(0, MATCH_PARENT, 1));
        RadioGroup selector = new RadioGroup(activity);
        selector.setOrientation(HORIZONTAL);
        selector.setPadding(dp(2), dp(2), dp(2), dp(2));
        selector.setBackground(surface(0xEB14251C, 28, MUTED));
        String savedTag = LocaleHelper.getSavedLanguageTag(activity);
        String[] optionTags = {"", "ru", "en"};
        String[] optionLabels = {MobsikText.t("Авто"), "RU", "EN"};
        for (int i = 0; i < optionTags.length; i++) {
            String languageTag = optionTags[i];
            boolean checked = languageTag.equals(savedTag);
            RadioButton option = new RadioButton(activity);
            option.setId(View.generateViewId());
            // Removing the radio circle and zeroing the minimum sizes turns each option into a
            // compact pill, so three of them fit in the 244dp compact selector.
            option.setButtonDrawable(null);
            option.setText(optionLabels[i]);
            option.setTextSize(compact ? 11 : 14);
            option.setTypeface(Typeface.DEFAULT_BOLD);
            option.setTextColor(checked ? INK : WHITE);
            option.setGravity(Gravity.CENTER);
            option.setSingleLine(true);
            option.setPadding(dp(3), 0, dp(3), 0);
            option.setMinWidth(0);
            option.setMinimumWidth(0);
            option.setMinHeight(0);
            option.setMinimumHeight(0);
            option.setContentDescription(i == 0 ? MobsikText.t("По языку системы")
                : (i == 1 ? "Русский" : "English"));
            GradientDrawable background = surface(checked ? LIME : Color.TRANSPARENT, 24, 0);
            option.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), background, null));
            // Weights of 1.2, 1 and 1 give the first option 1.2/3.2 = 37.5% of the group width and
            // 31.25% to each of the others.
            RadioGroup.LayoutParams optionParams = new RadioGroup.LayoutParams(0, dp(44), i == 0 ? 1.2f : 1f);
            selector.addView(option, optionParams);
            // Checking the option after it is added lets the RadioGroup record it as its checked
            // child.
            option.setChecked(checked);
            option.setOnClickListener(view -> onLanguageSelected.accept(languageTag));
        }
        labels.addView(selector, new LayoutParams(MATCH_PARENT, dp(48)));
        // The caption under the selector depends only on whether the saved tag is empty, not on
        // which language is saved.
        TextView saved = label(savedTag.isEmpty() ? MobsikText.t("По языку системы")
            : MobsikText.t("Выбор сохранён"), compact ? 10 : 12, MUTED, false);
        saved.setShadowLayer(dp(2), 0, dp(1), INK);
        saved.setSingleLine();
        saved.setEllipsize(TextUtils.TruncateAt.END);
        saved.setPadding(dp(4), dp(2), 0, 0);
        labels.addView(saved, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return row;
    }

    EditText invitation() {
        return invitation;
    }

    void status(String text) {
        status.setText(text);
    }

    /**
     * Alpha 0.4 makes the disabled state visible, because the custom pill backgrounds have no
     * disabled look of their own. The language, back, Wi-Fi and footer controls are not in this
     * list and stay active.
     */
    void enabled(boolean enabled) {
        for (View control : new View[] {create, catalog, proceed, camera, gallery, invitation}) {
            control.setEnabled(enabled);
            control.setAlpha(enabled ? 1f : 0.4f);
        }
    }

    // While the soft keyboard is shown, only the invitation input row stays visible.
    void keyboard(boolean visible) {
        // The early return makes repeated calls with the same value no-ops. GONE, unlike
        // INVISIBLE, frees the space, so the weighted action panel grows around the input row,
        // which keeps showing alongside the proceed button.
        if (visible == keyboardVisible) return;
        keyboardVisible = visible;
        for (View hidden : new View[] {header, hero, footer, qrArea, qrDivider,
                inputHint, invitationHeading, inputLabel, status, statusDivider}) {
            hidden.setVisibility(visible ? GONE : VISIBLE);
        }
    }

    /**
     * Builds a section title: a lime icon of 24 or 32dp followed by bold text that takes the
     * remaining width.
     */
    private LinearLayout heading(String title, int iconRes) {
        LinearLayout row = row();
        ImageView icon = icon(iconRes, LIME);
        row.addView(icon, new LayoutParams(dp(compact ? 24 : 32), dp(compact ? 24 : 32)));
        TextView text = label(title, compact ? 18 : 25, WHITE, true);
        LayoutParams params = new LayoutParams(0, WRAP_CONTENT, 1);
        params.leftMargin = dp(10);
        row.addView(text, params);
        return row;
    }

    /**
     * Builds a pill button, lime with dark text when primary, or dark with a muted border and
     * white text otherwise. It has a 48dp minimum height and up to two lines, unless the caller
     * later limits it to one line and sizes it from the measured text.
     */
    private Button button(String title, boolean primary, int iconRes, Runnable click) {
        Button button = new Button(activity);
        button.setText(title);
        button.setAllCaps(false);
        button.setTextSize(compact ? 12 : 16);
        button.setTextColor(primary ? INK : WHITE);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(12), 0, dp(12), 0);
        button.setMaxLines(2);
        GradientDrawable background = surface(primary ? LIME : 0xEB14251C, 28, primary ? 0 : MUTED);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), background, null));
        if (iconRes != 0) {
            // mutate() gives this button its own drawable state, so tinting does not change other
            // drawables loaded from the same resource. Explicit bounds are required because
            // setCompoundDrawables uses the drawable's bounds as they are.
            Drawable drawable = activity.getDrawable(iconRes).mutate();
            drawable.setTint(primary ? INK : WHITE);
            drawable.setBounds(0, 0, dp(compact ? 18 : 24), dp(compact ? 18 : 24));
            button.setCompoundDrawables(drawable, null, null, null);
            button.setCompoundDrawablePadding(dp(6));
        }
        button.setOnClickListener(ignored -> click.run());
        return button;
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    /**
     * Built from row(), so the column inherits CENTER_VERTICAL before this overrides it with
     * START; callers that need centering set gravity again.
     */
    private LinearLayout column() {
        LinearLayout column = row();
        column.setOrientation(VERTICAL);
        column.setGravity(Gravity.START);
        return column;
    }

    /**
     * setTextSize(int) is taken as sp, so sizes follow the user's font scale. Removing the font
     * padding keeps the text tight against the small margins used in this layout.
     */
    private TextView label(String value, int size, int color, boolean heavy) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans-serif", heavy ? Typeface.BOLD : Typeface.NORMAL));
        view.setIncludeFontPadding(false);
        return view;
    }

    private ImageView icon(int resource, int tint) {
        ImageView icon = new ImageView(activity);
        icon.setImageResource(resource);
        icon.setColorFilter(tint);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The icons are hidden from accessibility services because the text or content description
        // next to each one already carries its meaning.
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return icon;
    }

    /**
     * Corner radius is given in dp. A stroke of 0 means no border, so every call that passes 0
     * gets an unbordered surface.
     */
    private GradientDrawable surface(int fill, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) {
            drawable.setStroke(dp(1), stroke);
        }
        return drawable;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; at density 2.75, for example, dp(48) =
     * 132 and dp(30) = round(82.5) = 83.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
