/*
 * Draws its own alert dialog. A Builder collects a title, message, custom view, list items and up
 * to three buttons keyed by the standard DialogInterface button ids, and the private constructor
 * lays them out vertically inside a rounded, scrollable card. Each item or button click dismisses
 * the dialog first, then calls its listener with the dialog and the item index or button id. show
 * limits the width to 600dp and, once layout has run, limits the height to fit the screen. notice
 * is a separate static helper that shows a short-lived banner at the bottom of an activity's
 * content frame.
 */
package com.obtebex.zerohour;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

final class MobsikDialog extends Dialog{
    /**
     * Setters only store values and return this for chaining. Nothing is built or checked until
     * create.
     */
    static final class Builder{
        final Context context;
        /**
         * Both maps are keyed by the button id. A label stored with a null action still gets a
         * button, and clicking it only dismisses the dialog.
         */
        final Map<Integer, CharSequence> labels = new HashMap<>();
        final Map<Integer, DialogInterface.OnClickListener> actions = new HashMap<>();
        CharSequence title, message;
        View view;
        CharSequence[] items;
        DialogInterface.OnClickListener itemClick;
        boolean cancelable = true;
        Builder(Context context){this.context = context;}
        Builder setCancelable(boolean cancelable){this.cancelable = cancelable; return this;}
        Builder setMessage(CharSequence value){message = value; return this;}
        Builder setTitle(CharSequence value){title = value; return this;}
        Builder setView(View value){view = value; return this;}
        /**
         * Resource-id overloads resolve the text immediately through the builder's context.
         */
        Builder setMessage(int value){return setMessage(context.getText(value));}
        Builder setTitle(int value){return setTitle(context.getText(value));}
        Builder setNegativeButton(int value, DialogInterface.OnClickListener action){return setNegativeButton(context.getText(value), action);}
        Builder setNeutralButton(int value, DialogInterface.OnClickListener action){return setNeutralButton(context.getText(value), action);}
        Builder setPositiveButton(int value, DialogInterface.OnClickListener action){return setPositiveButton(context.getText(value), action);}
        /**
         * No selection state is kept; the checked entry just gets a check-mark prefix. For
         * example, {"Easy","Hard"} with checked 1 becomes {"Easy","✓ Hard"}, and an out-of-range
         * value such as -1 marks nothing. The clone leaves the caller's array unchanged.
         */
        Builder setSingleChoiceItems(CharSequence[] value, int checked, DialogInterface.OnClickListener action){
            CharSequence[] marked = value.clone();
            if(checked >= 0 && checked < marked.length) marked[checked] = "\u2713 " + marked[checked];
            return setItems(marked, action);
        }
        Builder setItems(CharSequence[] value, DialogInterface.OnClickListener action){
            items = value; itemClick = action; return this;
        }
        /**
         * The ids -2, -3 and -1 equal Dialog.BUTTON_NEGATIVE, BUTTON_NEUTRAL and BUTTON_POSITIVE,
         * which the constructor looks up. Setting the same button twice replaces the earlier label
         * and action.
         */
        Builder setNegativeButton(CharSequence value, DialogInterface.OnClickListener action){return action(-2, value, action);}
        Builder setNeutralButton(CharSequence value, DialogInterface.OnClickListener action){return action(-3, value, action);}
        Builder setPositiveButton(CharSequence value, DialogInterface.OnClickListener action){return action(-1, value, action);}
        private Builder action(int id, CharSequence value, DialogInterface.OnClickListener action){
            labels.put(id, value); actions.put(id, action); return this;
        }
        MobsikDialog create(){return new MobsikDialog(this);}
        /**
         * Each call creates and shows a new dialog.
         */
        MobsikDialog show(){MobsikDialog dialog = create(); dialog.show(); return dialog;}
    }
    private final boolean flat;
    private final Map<Integer, Button> buttons = new HashMap<>();
    private final LinearLayout content;

    private MobsikDialog(Builder builder){
        super(builder.context);
        // flat picks a squarer, strokeless style for MobsikLanActivity, or for GeneralsZHActivity
        // while MobsikRoomClient.INSTANCE.local is true. && binds tighter than ||.
        flat = builder.context instanceof MobsikLanActivity ||
                builder.context instanceof GeneralsZHActivity && MobsikRoomClient.INSTANCE.local;
        // This must come before setContentView, because the platform rejects window features once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        content = new LinearLayout(builder.context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(18), dp(24), dp(22));
        TextView brand = label("MOBSIK PLAY", 12, 0xFFB8EF42);
        brand.setTypeface(null, Typeface.BOLD);
        content.addView(brand);
        if(builder.title != null){
            TextView title = label(builder.title, 24, 0xFFF5F8EF);
            title.setTypeface(null, Typeface.BOLD); content.addView(title);
        }
        if(builder.message != null) content.addView(label(builder.message, 17, 0xFFC2CDC5));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the custom view spans the card's width.
        if(builder.view != null) content.addView(builder.view, new LinearLayout.LayoutParams(-1, -2));
        if(builder.items != null){
            for(int index = 0; index < builder.items.length; ++index){
                Button item = button(builder.items[index], false);
                final int selected = index;
                item.setOnClickListener(view -> {dismiss(); builder.itemClick.onClick(this, selected);});
                content.addView(item, params());
            }
        }
        // Two buttons sit side by side only on wide screens with normal font scale
        boolean inline = builder.labels.size() == 2 && builder.context.getResources().getConfiguration().screenWidthDp >= 600 &&
                builder.context.getResources().getConfiguration().fontScale <= 1.15f;
        // When inline, two buttons split the row evenly. For example, with only positive and
        // negative set on a 720dp-wide screen at font scale 1.0 they sit side by side. Adding a
        // neutral makes three labels, so all three stack.
        LinearLayout row = new LinearLayout(builder.context);
        row.setOrientation(inline ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        content.addView(row);
        // This fixed loop order sets the layout order whatever order the setters were called in.
        // When stacked, positive is on top. Inline, only the second button gets a left margin.
        for(int id : new int[]{Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEUTRAL, Dialog.BUTTON_NEGATIVE}){
            CharSequence text = builder.labels.get(id);
            if(text == null) continue;
            Button button = button(text, id == Dialog.BUTTON_POSITIVE); buttons.put(id, button);
            button.setOnClickListener(view -> {
                dismiss(); DialogInterface.OnClickListener action = builder.actions.get(id);
                if(action != null) action.onClick(this, id);
            });
            LinearLayout.LayoutParams layout = inline ? new LinearLayout.LayoutParams(0, -2, 1) : params();
            if(inline){layout.topMargin = dp(8); if(row.getChildCount() > 0) layout.leftMargin = dp(10);}
            row.addView(button, layout);
        }
        // Called after the buttons, so whatever it adds comes last in content.
        MobsikSupportId.footer(content);
        ScrollView scroll = new ScrollView(builder.context);
        // With fillViewport off, the card wraps its content, so a short dialog is not stretched.
        scroll.setFillViewport(false);
        scroll.setBackground(surface(0xFF14251C, 0xFF667B43));
        scroll.addView(content); setContentView(scroll);
        // The same flag governs back-press cancel and outside-tap cancel.
        setCancelable(builder.cancelable); setCanceledOnTouchOutside(builder.cancelable);
        if(builder.context instanceof Activity) setOwnerActivity((Activity)builder.context);
        Window window = getWindow();
        // The transparent window background lets the rounded surface's corners show, and a dim of
        // 0.68 darkens the screen behind.
        if(window != null){window.setBackgroundDrawableResource(android.R.color.transparent); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setDimAmount(0.68f);}
    }
    /**
     * The result is rounded, so 24dp at density 2.75 gives 66 px.
     */
    private int dp(float value){return Math.round(value * getContext().getResources().getDisplayMetrics().density);}
    private GradientDrawable surface(int color, int stroke){
        // The corner radius is 6dp when flat and 22dp otherwise. The outline stroke is drawn only
        // when not flat.
        GradientDrawable shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(dp(flat ? 6 : 22));
        if(!flat) shape.setStroke(dp(1), stroke); return shape;
    }
    private TextView label(CharSequence value, int size, int color){
        TextView view = new TextView(getContext()); view.setText(value); view.setTextSize(size); view.setTextColor(color);
        view.setPadding(0, dp(5), 0, dp(12)); return view;
    }
    private LinearLayout.LayoutParams params(){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(8); return params;
    }
    private Button button(CharSequence text, boolean primary){
        Button button = new Button(getContext()); button.setText(text); button.setAllCaps(false); button.setTextSize(16);
        button.setTypeface(null, Typeface.BOLD); button.setTextColor(primary ? 0xFF101D0D : 0xFFF5F8EF);
        button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48)); button.setPadding(dp(18), dp(10), dp(18), dp(10));
        // The primary fill is softer in flat mode. The stroke color is ignored when flat, since
        // surface adds no stroke then.
        button.setBackground(surface(primary ? (flat ? 0xFFBDD578 : 0xFFB8EF42) : 0xFF182D23, primary ? 0xFFB8EF42 : 0xFF82968A));
        return button;
    }
    @Override public void show(){
        super.show();
        Window window = getWindow(); if(window == null) return;
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // At 1080 px wide and density 3, this is min(1800, 1080 - 120) = 960 px.
        int width = Math.min(dp(600), metrics.widthPixels - dp(40));
        window.setLayout(width, -2);
        // Posted so it runs after layout, when the decor height is known. If the dialog is taller
        // than the screen minus 48dp, its height is fixed there so the ScrollView scrolls. The
        // isShowing check skips a dialog that was dismissed first.
        window.getDecorView().post(() -> {
            if(!isShowing()) return;
            int maximum = metrics.heightPixels - dp(48);
            if(window.getDecorView().getHeight() > maximum) window.setLayout(width, maximum);
        });
    }
    /**
     * Returns null for a button that was never set. Buttons exist as soon as create returns.
     */
    Button getButton(int id){return buttons.get(id);}

    static void notice(Activity activity, CharSequence text){
        // Finishing or destroyed activities are skipped so no view is added to a window being torn
        // down.
        if(activity.isFinishing() || activity.isDestroyed()) return;
        View root = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if(!(root instanceof FrameLayout)) return; FrameLayout frame = (FrameLayout)root;
        // The shared tag keeps at most one notice on screen, and a new notice replaces the current
        // one.
        View old = frame.findViewWithTag("mobsik-notice"); if(old != null) frame.removeView(old);
        TextView toast = new TextView(activity); toast.setTag("mobsik-notice"); toast.setText(text);
        toast.setTextColor(0xFFF5F8EF); toast.setTextSize(15); float density = activity.getResources().getDisplayMetrics().density;
        int padding = Math.round(16 * density); toast.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable(); background.setColor(0xFF14251C); background.setCornerRadius(padding);
        // The stroke width of 2 is raw pixels, not dp.
        background.setStroke(2, 0xFFB8EF42); toast.setBackground(background);
        toast.setElevation(12 * density);
        // A polite live region lets screen readers announce the text without interrupting.
        toast.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        layout.setMargins(padding, padding, padding, padding * 2); frame.addView(toast, layout);
        // The banner removes itself after 3.5 seconds.
        toast.postDelayed(() -> frame.removeView(toast), 3500);
    }
}
