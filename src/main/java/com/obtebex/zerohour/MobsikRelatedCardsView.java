/*
 * Shows a paged list of link cards for one news id: a header with a title and previous/next
 * chevron buttons sits above a rows area. start shows any saved result at once and then fetches a
 * fresh one. That fetch and each icon load go into requests, so stop (also run on detach) can
 * cancel them, and the generation counter drops results from a session that has ended. render
 * stores the items and renderPage rebuilds the rows for the current page, while a layout listener
 * picks how many rows fit, from one to three. With no items, a message and a catalog button take
 * the rows' place.
 */
package com.obtebex.zerohour;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class MobsikRelatedCardsView extends LinearLayout {
    /**
     * Pending fetch and icon requests; renderPage adds one per icon load, and only stop cancels
     * and clears them.
     */
    private final ArrayList<MobsikRelatedNews.Request> requests =
            new ArrayList<>();

    private final LinearLayout rows;

    private final Button previous;

    private final Button next;
    /**
     * Colours from the caller: surface fills icon tiles and button backgrounds, foreground colours
     * text and chevrons, and secondary colours button borders and placeholder text.
     */
    private final int surface;
    private final int foreground;
    private final int secondary;
    private final int accent;
    private List<MobsikRelatedNews.Item> items = Collections.emptyList();
    /**
     * Zero-based page index; the visible slice runs from page*pageSize up to (page+1)*pageSize,
     * cut at items.size().
     */
    private int page;
    /**
     * Rows per page, from 1 to 3; it stays 3 until the rows layout listener first measures.
     */
    private int pageSize = 3;
    private boolean started;
    private boolean closed;
    /**
     * Raised by each start and stop; a fetch callback renders only while its captured value still
     * matches.
     */
    private int generation;

    MobsikRelatedCardsView(Context context, String title, String subtitle,
            int surface, int foreground, int secondary, int accent) {
        super(context);
        this.surface = surface;
        this.foreground = foreground;
        this.secondary = secondary;
        this.accent = accent;
        setOrientation(VERTICAL);
        setTag("mobsik-related");

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);

        // Screens under 500 dp tall get an 18 sp heading, others 24 sp.
        int headingSize = getResources().getConfiguration().screenHeightDp < 500 ? 18 : 24;
        TextView label = label(title, headingSize, true);
        label.setMaxLines(2);
        header.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        // Both buttons have no visible text, only a chevron icon and a spoken description.
        previous = navigation("",
                MobsikText.t("\u041f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0438\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f"));
        next = navigation("",
                MobsikText.t("\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f"));
        for (Button button : new Button[] {previous, next}) {
            // mutate gives each button its own drawable state, so tinting it leaves other users of
            // the same resource unchanged.
            Drawable icon = context.getDrawable(
                    R.drawable.ic_gzh_chevron).mutate();
            icon.setTint(foreground);
            icon.setBounds(0, 0, dp(24), dp(24));
            button.setCompoundDrawables(icon, null, null, null);
            // A left padding of 12 dp centres the 24 dp icon in the 48 dp button: 12 + 24 + 12 =
            // 48.
            button.setPadding(dp(12), 0, 0, 0);
        }
        // Both buttons use the same chevron, so previous is turned 180 degrees to point the other
        // way.
        previous.setRotation(180);
        header.addView(previous, new LayoutParams(dp(48), dp(48)));
        LayoutParams nextParams = new LayoutParams(dp(48), dp(48));
        nextParams.leftMargin = dp(6);
        header.addView(next, nextParams);
        previous.setOnClickListener(view -> {
            if (page > 0) {
                page -= 1;
                renderPage();
            }
        });
        next.setOnClickListener(view -> {
            // Same test renderPage uses to enable next, so a click never moves past the last item.
            if ((page + 1) * pageSize < items.size()) {
                page += 1;
                renderPage();
            }
        });
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT,
                dp(48)));

        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        rows.setTag("mobsik-related-rows");
        LayoutParams rowsParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1);
        addView(rows, rowsParams);
        // Fit between one and three rows into the available height.
        rows.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            // A font scale below 1 counts as 1, so a row is never budgeted under 60 dp.
            float fontScale = Math.max(1, getResources().getConfiguration()
                    .fontScale);
            // For example, at density 2 and font scale 1, minimumRow is 120 px: a 400 px area
            // gives 3 rows, 200 px gives 1, and 100 px gives 0, which is raised to 1.
            int minimumRow = dp(Math.round(60 * fontScale));
            int measured = Math.max(1, Math.min(3,
                    (bottom - top) / Math.max(1, minimumRow)));
            if (measured != pageSize) {
                pageSize = measured;
                page = 0;
                // Posted instead of run directly, because the children are rebuilt while a layout
                // pass is running. With no items yet, the placeholder stays.
                rows.post(() -> { if (!items.isEmpty()) renderPage(); });
            }
        });

        // Placeholder shown until start delivers items.
        unavailable(MobsikText.t("\u041f\u043e\u0434\u0431\u0438\u0440\u0430\u0435\u043c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f\u2026"));
    }

    void start(String newsId) {
        // A second start while running, or a news id that validNewsID reduces to empty, does
        // nothing.
        if (started || MobsikRelatedNews.validNewsID(newsId).isEmpty()) {
            return;
        }

        closed = false;
        started = true;
        int requestGeneration = ++generation;
        // Saved items appear at once and are replaced when the fetch callback delivers its result.
        MobsikRelatedNews.Result cached =
                MobsikRelatedNews.saved(getContext(), newsId);
        if (!cached.items.isEmpty()) {
            render(cached);
        }
        requests.add(MobsikRelatedNews.fetch(
                getContext().getApplicationContext(), newsId,
                result -> {
                    if (!closed && generation == requestGeneration) {
                        render(result);
                    }
                }));
    }

    /**
     * Sets closed so late icon and fetch callbacks do nothing, and clears started so a later
     * start, such as after reattaching, loads again.
     */
    void stop() {
        closed = true;
        started = false;
        generation += 1;
        for (MobsikRelatedNews.Request request : requests) {
            request.cancel();
        }
        requests.clear();
    }

    void render(MobsikRelatedNews.Result result) {
        // The page resets so each new result opens at its first page.
        items = result.items;
        page = 0;
        renderPage();
    }

    private void renderPage() {
        // An empty result shows the unavailable message and the catalog button instead of cards.
        if (items.isEmpty()) {
            unavailable(MobsikText.t("\u0420\u0435\u043a\u043e\u043c\u0435\u043d\u0434\u0430\u0446\u0438\u0438 \u0441\u0435\u0439\u0447\u0430\u0441 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b"));
            return;
        }
        rows.removeAllViews();
        previous.setEnabled(page > 0);
        // For example, with 7 items and pageSize 3: page 0 shows items 0 to 2 and 3 < 7 enables
        // next, while page 2 shows only item 6 and 9 < 7 fails, so next is disabled.
        next.setEnabled((page + 1) * pageSize < items.size());
        previous.setAlpha(previous.isEnabled() ? 1 : 0.45f);
        next.setAlpha(next.isEnabled() ? 1 : 0.45f);
        int start = page * pageSize;
        int end = Math.min(items.size(), start + pageSize);
        int index = start;
        while (index < end) {
            MobsikRelatedNews.Item item = items.get(index);
            // Reports the row to accessibility services as a Button, so the whole card is
            // announced as one clickable control.
            LinearLayout row = new LinearLayout(getContext()) {
                @Override
                public void onInitializeAccessibilityNodeInfo(
                        AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(info);
                    info.setClassName(Button.class.getName());
                }
            };
            row.setTag("mobsik-related-card");
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(5), 0, dp(5));
            row.setFocusable(true);
            row.setClickable(true);
            // Icon and title below are hidden from accessibility, so this description is all a
            // screen reader speaks for the card.
            row.setContentDescription(item.title
                    + MobsikText.t(". Открыть страницу игры в браузере"));
            row.setOnClickListener(view -> open(item.url));
            // The theme's selectable background gives the row pressed feedback.
            TypedValue ripple = new TypedValue();
            getContext().getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackground, ripple, true);
            row.setBackgroundResource(ripple.resourceId);
            ImageView icon = new ImageView(getContext());
            icon.setTag("mobsik-related-icon");
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            icon.setBackground(shape(surface, 0));
            icon.setClipToOutline(true);
            // Before the first layout rows has height 0, so 70 dp per row is assumed.
            int available = rows.getHeight() > 0 ?
                    rows.getHeight() / pageSize :
                    dp(70);
            int ceiling = getResources().getConfiguration().screenHeightDp < 500 ? 58 : 88;
            // For example, at density 2 with rows 600 px tall and pageSize 3: 200 minus 24 gives
            // 176, which equals the tall-screen ceiling dp(88), so the icon is 176 px; it never
            // drops below 36 dp.
            int iconSize = Math.max(dp(36), Math.min(dp(ceiling),
                    available - dp(12)));
            row.addView(icon, new LayoutParams(iconSize, iconSize));

            int titleSize = getResources().getConfiguration().screenHeightDp < 500 ? 16 : 22;
            TextView title = label(item.title, titleSize, true);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LayoutParams titleParams = new LayoutParams(
                    0, LayoutParams.WRAP_CONTENT, 1);
            titleParams.leftMargin = dp(14);
            row.addView(title, titleParams);
            // Zero height with weight 1 splits the rows' height equally among the cards.
            rows.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT,
                    0, 1));
            // Advances the loop and adds a 1 dp divider only between cards, never after the last
            // one.
            if (++index < end) {
                View rule = new View(getContext());
                rule.setBackgroundColor(0x55B2C1B8);
                rows.addView(rule, new LayoutParams(
                        LayoutParams.MATCH_PARENT, dp(1)));
            }
            if (!item.icon.isEmpty()) {
                // Cards with an empty icon string load nothing; the callback ignores null bitmaps
                // and anything arriving after stop.
                requests.add(MobsikRelatedNews.icon(item.icon, bitmap -> {
                    if (!closed && bitmap != null) {
                        icon.setImageBitmap(bitmap);
                    }
                }));
            }
        }
    }

    private void unavailable(String message) {
        // Replaces whatever the rows held and disables both navigation buttons, since there is
        // nothing to page through.
        rows.removeAllViews();
        previous.setEnabled(false);
        next.setEnabled(false);
        TextView label = label(message, 14, false);
        label.setTextColor(secondary);
        label.setGravity(Gravity.CENTER);
        rows.addView(label, new LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1));
        Button catalog = navigation(
                MobsikText.t("Открыть каталог"),
                MobsikText.t("Все приложения на сайте Catalog.example"));
        // The catalog link goes through the same URL check in open as the cards.
        catalog.setOnClickListener(view ->
                open("https://catalog.example/"));
        rows.addView(catalog, new LayoutParams(
                LayoutParams.MATCH_PARENT, dp(48)));
    }

    /**
     * text is the visible caption (empty for the chevrons) and label the spoken content
     * description.
     */
    private Button navigation(String text, String label) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(11);
        button.setTextColor(foreground);
        button.setContentDescription(label);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        // A white ripple at 0x33 alpha over a rounded surface fill with a secondary border; with
        // no mask layer, the ripple is masked by that shape.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF), shape(surface, secondary),
                null));
        return button;
    }

    private TextView label(String text, int size, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(foreground);
        // Drops the extra font padding so text takes less height in tight rows.
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    private GradientDrawable shape(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(12));
        // A stroke of 0 means no border, so icon tiles built with 0 stay borderless.
        if (stroke != 0) {
            drawable.setStroke(dp(1), stroke);
        }
        return drawable;
    }

    private void open(String url) {
        // A URL for which trustedURL returns false is not opened.
        if (!MobsikRelatedNews.trustedURL(url)) {
            return;
        }
        try {
            // Any exception from startActivity, such as when no app handles the URL, is swallowed,
            // so a tap never crashes the view.
            getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url)));
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels pending requests when the view leaves the window.
        stop();
        super.onDetachedFromWindow();
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded: 24 dp at density 2.75 gives 66 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
