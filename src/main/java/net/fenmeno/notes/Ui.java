/*
 * Supplies the app's theme colors, sizes and styled widgets from one snapshot taken at
 * construction, when a Ui reads night mode and screen density into final fields. It then derives
 * note tints, paper colors, text views and pill buttons from that snapshot. A Ui made before a
 * light/dark switch keeps the old palette, so a new instance is needed to follow the change.
 * Static helpers blend colors, wrap drawables in ripples and turn times and lengths into short
 * labels.
 */
package net.fenmeno.notes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

final class Ui {
    /**
     * Index lines up with LIGHT and DARK; index 0 is no tint and maps to transparent in both.
     */
    static final String[] COLOR_NAMES = {"None", "Yellow", "Green", "Blue", "Pink", "Purple", "Orange", "Grey"};
    private static final int[] LIGHT = {0x00000000, 0xFFFFE58A, 0xFFBDEBC9, 0xFFC4DBFF, 0xFFFFC9DA, 0xFFDCCFFF, 0xFFFFD3A8, 0xFFDDDDDD};
    private static final int[] DARK = {0x00000000, 0xFF6B5A1E, 0xFF2F5A3B, 0xFF2D4568, 0xFF673247, 0xFF4B3D73, 0xFF6E4524, 0xFF4A4A4A};

    final boolean night;
    final int paper;
    final int bar;
    final int line;
    final int card;
    final int ink;
    final int soft;
    final int accent;
    /**
     * Pixels per dp; at density 2.0, px(44) returns 88.
     */
    final float dp;

    Ui(Context context) {
        night = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        ink = night ? 0xFFEEEAF4 : 0xFF2B2142;
        soft = night ? 0xFFA9A2B8 : 0xFF6B6480;
        paper = night ? 0xFF1B1820 : 0xFFFFFDF6;
        bar = night ? 0xFF25212C : 0xFFFFF6D8;
        line = night ? 0xFF35303E : 0xFFEDE6CF;
        card = night ? 0xFF231F2A : 0xFFFFFFFF;
        accent = night ? 0xFFF2C14E : 0xFFC99A1E;
        dp = context.getResources().getDisplayMetrics().density;
    }

    int px(float value) {
        return Math.round(value * dp);
    }

    int noteColor(int value) {
        // Zero, negative and out-of-range values all give transparent, which paperFor treats as
        // plain paper.
        if (value <= 0 || value >= LIGHT.length) return 0x00000000;
        return night ? DARK[value] : LIGHT[value];
    }

    int paperFor(int value) {
        int tint = noteColor(value);
        // Moves paper 30% (35% at night) toward the tint; for light Blue, the blue channel goes
        // 246 toward 255 and red 255 toward 196, giving 255 - 59*0.30 = 237.3, rounded to 237.
        return tint == 0 ? paper : blend(paper, tint, night ? 0.35f : 0.30f);
    }

    /**
     * Per-channel linear mix where amount 0 returns base and 1 returns over; alpha is dropped, so
     * the result is always opaque.
     */
    static int blend(int base, int over, float amount) {
        int r = Math.round(Color.red(base) + (Color.red(over) - Color.red(base)) * amount);
        int g = Math.round(Color.green(base) + (Color.green(over) - Color.green(base)) * amount);
        int b = Math.round(Color.blue(base) + (Color.blue(over) - Color.blue(base)) * amount);
        return Color.rgb(r, g, b);
    }

    TextView text(Context context, String value, float sizeSp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.create(Typeface.DEFAULT, 600, false));
        return view;
    }

    Button button(Context context, String label, boolean primary) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Primary text uses a fixed dark color because the primary fill is yellow in both modes.
        button.setTextColor(primary ? 0xFF2B2142 : ink);
        button.setMinHeight(px(44));
        // Both pairs of min setters are set because TextView and View keep separate minimum
        // constraints.
        button.setMinimumHeight(px(44));
        button.setMinWidth(px(44));
        button.setMinimumWidth(px(44));
        button.setPadding(px(14), 0, px(14), 0);
        // Removes the default press elevation animation.
        button.setStateListAnimator(null);
        button.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        // Half the 44dp minimum height, so the button is a pill at that height.
        background.setCornerRadius(px(22));
        if (primary) background.setColor(night ? 0xFFF2C14E : 0xFFF5CF5A);
        else background.setColor(0x00000000);
        button.setBackground(withRipple(background));
        return button;
    }

    static Drawable withRipple(Drawable content) {
        // Null mask means the ripple is bounded by the content drawable; 0x33 alpha is about 20%
        // black.
        return new RippleDrawable(ColorStateList.valueOf(0x33000000), content, null);
    }

    static GradientDrawable round(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    static String ago(long time) {
        long diff = System.currentTimeMillis() - time;
        // A time in the future gives a negative diff and so also reads "just now".
        if (diff < 60_000) return "just now";
        if (diff < 3_600_000) return (diff / 60_000) + " min ago";
        if (diff < 86_400_000) return (diff / 3_600_000) + " h ago";
        return DateFormat.format("d MMM yyyy", time).toString();
    }

    static String size(long length) {
        if (length < 10_000) return length + " chars";
        // Integer division truncates: 15,999 gives "15k chars".
        if (length < 1_000_000) return (length / 1000) + "k chars";
        return String.format(Locale.US, "%.1fM chars", length / 1_000_000d);
    }

    static void hide(View view, boolean value) {
        // True means GONE, which also frees the view's layout space.
        view.setVisibility(value ? View.GONE : View.VISIBLE);
    }
}
