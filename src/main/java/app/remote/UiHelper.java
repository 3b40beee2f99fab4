/*
 * Builds views in code, with sizes converted from dp and colors read from theme attributes.
 * Factory methods return configured views; the add* methods also set margins or padding, attach
 * the view to the given parent and return the new container for callers to fill. Buttons, text
 * fields and cards share a rounded look built from GradientDrawable, with corners from 12dp to
 * 22dp.
 */
package app.remote;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldalia.airmirror.MainActivity;
import com.daldalia.remotelink.R;

// 集中维护界面统一配色和可复用的基础控件样式。
public abstract class UiHelper {

    /**
     * Size goes through the one-argument setTextSize, so it is read in sp; the kern font feature
     * turns on kerning.
     */
    public static TextView createTextView(Context context, String text, int textSp, int color) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(textSp);
        textView.setTextColor(color);
        textView.setFontFeatureSettings("kern");
        return textView;
    }

    // 读取主题属性中的颜色值。
    public static int resolveThemeColor(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so an attribute that points at a color resource yields the final
        // color in data.
        context.getTheme().resolveAttribute(attrResId, value, true);
        return value.data;
    }

    public static Button createButton(Context context, String text, boolean primary) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextSize(15);
        // Both minimum-height setters are used because TextView and View each keep their own
        // minimum that measurement honors.
        button.setMinHeight(dpToPx(context, 48));
        button.setMinimumHeight(dpToPx(context, 48));
        button.setTypeface(null, Typeface.BOLD);
        // Removing the state list animator drops the default press elevation, so the button stays
        // flat.
        button.setStateListAnimator(null);
        button.setAllCaps(false);
        // 按启用状态区分文字颜色。
        ColorStateList textColor = new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{primary ? 0xFFE0E6EF : 0xFF738096,
                        primary ? 0xFFFFFFFF : resolveThemeColor(context, R.attr.familyPrimary)});
        // Entries match in order, so the disabled entry must come before the empty catch-all that
        // covers every other state.
        button.setTextColor(textColor);
        GradientDrawable background;
        if (primary) {
            // Primary buttons use a three-stop diagonal gradient; others take a tinted fill that
            // later gets a 1dp border.
            background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                    resolveThemeColor(context, R.attr.familyGradientStart),
                    resolveThemeColor(context, R.attr.familyPrimary),
                    resolveThemeColor(context, R.attr.familyGradientEnd),
            });
        } else {
            background = roundedBackground(context, resolveThemeColor(context, R.attr.familyTint), 12);
        }
        // The gradient constructor sets no radius, so the corner is applied here for both kinds.
        background.setCornerRadius(dpToPx(context, 12));
        if (!primary) background.setStroke(dpToPx(context, 1), resolveThemeColor(context, R.attr.familyBorder));
        // The secondary ripple keeps the primary color's RGB with alpha forced to 0x24: primary
        // 0xFF3366CC gives 0x243366CC.
        int rippleColor = primary ? 0x30FFFFFF : (0x24000000 | (0x00ffffff & resolveThemeColor(context, R.attr.familyPrimary)));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(rippleColor), background, null));
        // -1 is MATCH_PARENT; the 8dp top margin spaces buttons stacked in a column.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dpToPx(context, 48));
        params.setMargins(0, dpToPx(context, 8), 0, 0);
        button.setLayoutParams(params);
        return button;
    }

    public static final int accentColor = Color.rgb(0xCF, 0x2F, 0x3A);

    /**
     * The radius is converted from dp on each call, so the same radiusDp gives the same physical
     * rounding at any density.
     */
    public static GradientDrawable roundedBackground(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dpToPx(context, radiusDp));
        return drawable;
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 12dp gives 33px and 1dp gives 3px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a 56dp row with a 48dp-wide back control on the left and a bold title that takes the
     * remaining width through weight 1.
     */
    public static LinearLayout createTitleBar(
            Activity activity, String title, View.OnClickListener backListener
    ) {
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(resolveThemeColor(activity, R.attr.familyBackground));
        bar.setLayoutParams(new LinearLayout.LayoutParams(-1, dpToPx(activity, 56)));
        // 返回控件带无障碍标签。
        TextView backButton = createTextView(
                activity, "\u2039", 32, resolveThemeColor(activity, R.attr.familyPrimary)
        );
        backButton.setGravity(Gravity.CENTER);
        backButton.setContentDescription("\u8fd4\u56de");
        // The fixed id lets screens find the back control later.
        backButton.setId(R.id.title_back);
        backButton.setOnClickListener(backListener);
        bar.addView(backButton, new LinearLayout.LayoutParams(dpToPx(activity, 48), -1));
        TextView titleText = createTextView(
                activity, title, 19, resolveThemeColor(activity, R.attr.familyPrimary)
        );
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(titleText, new LinearLayout.LayoutParams(0, -1, 1));
        return bar;
    }

    /**
     * The card fills the parent's width and wraps its content (-2), with 20dp side margins, 10dp
     * above and 4dp below.
     */
    public static LinearLayout addCard(Context context, LinearLayout parent, int padding) {
        LinearLayout card = createColumn(context, padding);
        card.setBackground(createBorderDrawable(context));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(dpToPx(context, 20), dpToPx(context, 10), dpToPx(context, 20), dpToPx(context, 4));
        parent.addView(card, params);
        return card;
    }

    /**
     * White background with 18dp corners and a 1dp stroke in the theme border color.
     */
    public static GradientDrawable createBorderDrawable(Context context) {
        GradientDrawable drawable = roundedBackground(context, Color.WHITE, 18);
        drawable.setStroke(dpToPx(context, 1), resolveThemeColor(context, R.attr.familyBorder));
        return drawable;
    }

    /**
     * A single-line field whose border switches from light gray to the primary color while it has
     * focus.
     */
    public static EditText createEditText(MainActivity activity, String hint, int inputType) {
        EditText editText = new EditText(activity);
        editText.setHint(hint);
        editText.setTextSize(15);
        editText.setTextColor(0xFF223047);
        editText.setHintTextColor(0xFF738096);
        // The focused state is listed first; the empty state set is the fallback and would shadow
        // any state added after it.
        StateListDrawable background = new StateListDrawable();
        GradientDrawable focused = roundedBackground(activity, Color.WHITE, 12);
        focused.setStroke(dpToPx(activity, 1), resolveThemeColor(activity, R.attr.familyPrimary));
        GradientDrawable normal = roundedBackground(activity, 0xFFF8FAF8, 12);
        normal.setStroke(dpToPx(activity, 1), 0xFFE1E7F0);
        background.addState(new int[]{android.R.attr.state_focused}, focused);
        background.addState(new int[]{}, normal);
        editText.setBackground(background);
        editText.setSingleLine(true);
        editText.setInputType(inputType);
        // Padding is set after the background because setBackground can replace padding with the
        // drawable's own.
        editText.setPadding(dpToPx(activity, 14), dpToPx(activity, 13), dpToPx(activity, 14), dpToPx(activity, 13));
        return editText;
    }
    public static LinearLayout addGradientCard(Context context, LinearLayout parent, int padding) {
        LinearLayout card = createColumn(context, padding);
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                resolveThemeColor(context, R.attr.familyGradientStart),
                resolveThemeColor(context, R.attr.familyPrimary),
                resolveThemeColor(context, R.attr.familyGradientEnd),
        });
        background.setCornerRadius(dpToPx(context, 22));
        card.setBackground(background);
        // Clipping to the outline keeps children inside the 22dp rounded gradient shape.
        card.setClipToOutline(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(dpToPx(context, 20), dpToPx(context, 12), dpToPx(context, 20), dpToPx(context, 8));
        parent.addView(card, params);
        return card;
    }

    public static LinearLayout createColumn(Context context, int padding) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        // The same dp value pads all four sides; callers that need uneven padding overwrite it
        // afterwards, as addSectionHeader does.
        int paddingPx = dpToPx(context, padding);
        column.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        return column;
    }

    public static void addSectionHeader(
            MainActivity activity, LinearLayout parent, String title, String subtitle
    ) {
        // Created with zero padding, then given 20dp sides, 16dp top and 10dp bottom.
        LinearLayout header = createColumn(activity, 0);
        header.setPadding(dpToPx(activity, 20), dpToPx(activity, 16), dpToPx(activity, 20), dpToPx(activity, 10));
        parent.addView(header);
        TextView titleText = createTextView(activity, title, 21, 0xFF223047);
        titleText.setTypeface(null, Typeface.BOLD);
        header.addView(titleText);
        TextView subtitleText = createTextView(activity, subtitle, 13, 0xFF738096);
        subtitleText.setPadding(0, dpToPx(activity, 7), 0, 0);
        header.addView(subtitleText);
    }

    public static void addSectionTitle(MainActivity activity, LinearLayout parent, String title) {
        TextView titleText = createTextView(
                activity, title, 14, resolveThemeColor(activity, R.attr.familyPrimary)
        );
        titleText.setTypeface(null, Typeface.BOLD);
        // 22dp on the left, top and right, and only 5dp below, so the title sits close to the
        // content that follows.
        titleText.setPadding(
                dpToPx(activity, 22),
                dpToPx(activity, 22),
                dpToPx(activity, 22),
                dpToPx(activity, 5)
        );
        parent.addView(titleText);
    }

    public static void addTitledCard(
            Context context, LinearLayout parent, String eyebrow, String title, String body
    ) {
        // Appends a gradient card padded 22dp and fills it with a small, spaced eyebrow line, a
        // large bold title 10dp below it and a body 9dp below that.
        LinearLayout card = addGradientCard(context, parent, 22);
        TextView eyebrowText = createTextView(context, eyebrow, 12, Color.WHITE);
        eyebrowText.setLetterSpacing(0.06f);
        card.addView(eyebrowText);
        TextView titleText = createTextView(context, title, 25, Color.WHITE);
        titleText.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = dpToPx(context, 10);
        card.addView(titleText, titleParams);
        TextView bodyText = createTextView(context, body, 14, 0xFFF1F5FF);
        // Extra spacing of 3dp in pixels with multiplier 1 grows each line's height by a fixed
        // amount.
        bodyText.setLineSpacing(dpToPx(context, 3), 1f);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, -2);
        bodyParams.topMargin = dpToPx(context, 9);
        card.addView(bodyText, bodyParams);
    }
}
