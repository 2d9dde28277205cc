/*
 * Builds the portal's Android screens in code. A Ui instance holds a Context and the bundled font.
 * Its methods create styled layouts, text, buttons, inputs, badges and icons, and most of them
 * append the new view to a given parent LinearLayout and return it so callers can adjust it
 * further. Sizes are given in dp and converted through dp(), so the result depends on the
 * context's display density. Static helpers read JSON leniently, turning a null object, a missing
 * key or a JSON null into an empty string, array or object, so screen code can chain lookups
 * without null checks.
 */
package com.alratra.portal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared native widget factory, theme, formatting, and icons. */
public final class Ui {
    public static final int NAVY = Color.rgb(18, 58, 99);
    public static final int INK = Color.rgb(15, 23, 42);
    public static final int MUTED = Color.rgb(100, 116, 139);
    public static final int BACKGROUND = Color.rgb(246, 247, 251);
    public static final int BORDER = Color.rgb(226, 232, 240);
    public static final int SIDEBAR = Color.rgb(16, 30, 53);
    public static final int SOFT_BLUE = Color.rgb(239, 246, 255);
    public static final int GREEN = Color.rgb(4, 120, 87);
    public static final int AMBER = Color.rgb(180, 83, 9);
    public static final int RED = Color.rgb(185, 28, 28);

    /**
     * Used to build every view and to read resources and display metrics.
     */
    private final Context context;
    /**
     * Loaded once in the constructor; typeface() derives each weight from this base family.
     */
    private final Typeface font;

    public Ui(Context context) {
        this.context = context;
        this.font = context.getResources().getFont(R.font.inter);
    }

    /**
     * Multiplies by the screen density and rounds to the nearest pixel, e.g. at density 2.75,
     * dp(16) gives 44 px and dp(1) gives 3 px.
     */
    public int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public LinearLayout row() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * The radius is in dp and converted here; with stroke set, the shape gets a 1dp BORDER
     * outline.
     */
    public GradientDrawable background(int color, int radiusDp, boolean stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        if (stroke) drawable.setStroke(dp(1), BORDER);
        return drawable;
    }

    /**
     * Appended at full width with a 16dp bottom margin so stacked cards keep even spacing; the
     * caller fills the returned card.
     */
    public LinearLayout card(LinearLayout parent) {
        LinearLayout card = column();
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackground(background(Color.WHITE, 12, true));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.bottomMargin = dp(16);
        parent.addView(card, params);
        return card;
    }

    /**
     * Bold maps to weight 600 and regular to 400. Sizes of 18sp or more are flagged as
     * accessibility headings so screen readers can jump between them.
     */
    public TextView text(LinearLayout parent, String value, int sp, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(INK);
        view.setTypeface(typeface(bold ? 600 : 400));
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(4), 1.0f);
        view.setPadding(0, dp(3), 0, dp(5));
        if (sp >= 18) view.setAccessibilityHeading(true);
        parent.addView(view);
        return view;
    }

    /**
     * The label is muted 12sp and the value 14sp. A null or whitespace-only value shows as a dash,
     * and 6dp of space follows each pair.
     */
    public void kv(LinearLayout parent, String label, String value) {
        TextView labelView = text(parent, label, 12, false);
        labelView.setTextColor(MUTED);
        text(parent, value == null || value.trim().isEmpty() ? "—" : value, 14, false);
        space(parent, 6);
    }

    public Button button(LinearLayout parent, String text, Runnable action) {
        return action(parent, text, action, false);
    }

    public Button secondary(LinearLayout parent, String text, Runnable action) {
        return action(parent, text, action, true);
    }

    /**
     * Shared builder for both button variants: primary is a navy fill with white text, and
     * secondary is a white fill with a border and navy text. The disabled look is the same for
     * both: muted text on a light grey bordered background.
     */
    private Button action(LinearLayout parent, String text, Runnable action, boolean secondary) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setTypeface(typeface(600));
        button.setIncludeFontPadding(false);
        // Entries are matched in order, so the enabled color wins while enabled, and the empty
        // state set catches the disabled case.
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{}},
                new int[]{secondary ? NAVY : Color.WHITE, MUTED}
        ));
        button.setGravity(Gravity.CENTER);
        // setMinWidth is TextView's floor and setMinimumWidth is View's; both are zeroed so the
        // default button minimum does not force extra width.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(16), dp(12), dp(16), dp(12));
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        // Removing the elevation animator and the background tint lets the custom drawable below
        // show unaltered.
        button.setStateListAnimator(null);
        button.setBackgroundTintList(null);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_enabled}, background(secondary ? Color.WHITE : NAVY, 8, secondary));
        // StateListDrawable picks the first matching entry, so this catch-all empty set must come
        // after the enabled entry or it would always match.
        states.addState(new int[]{}, background(Color.rgb(241, 245, 249), 8, true));
        // A faint slate ripple (alpha 28 of 255), clipped by the white rounded mask to the
        // button's 8dp corners.
        ColorStateList ripple = ColorStateList.valueOf(Color.argb(28, 100, 116, 139));
        android.graphics.drawable.Drawable mask = background(Color.WHITE, 8, false);
        button.setBackground(new RippleDrawable(ripple, states, mask));
        // The action is run on each click and must not be null.
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Full width, with a 9dp gap above so consecutive buttons do not touch.
        params.topMargin = dp(9);
        parent.addView(button, params);
        return button;
    }

    /**
     * The bold 13sp label sits above the field. type is passed straight to setInputType. A null
     * value, or the literal text "null", starts the field empty. The label is also used as the
     * content description so screen readers announce the field.
     */
    public EditText input(LinearLayout parent, String label, String value, int type) {
        TextView labelView = text(parent, label, 13, true);
        labelView.setTextColor(Color.rgb(51, 65, 85));
        EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setTextSize(16);
        input.setTextColor(INK);
        input.setInputType(type);
        input.setTypeface(typeface(400));
        input.setText(value == null || value.equals("null") ? "" : value);
        input.setHintTextColor(Color.rgb(148, 163, 184));
        input.setPadding(dp(12), dp(12), dp(12), dp(12));
        input.setMinHeight(dp(48));
        input.setBackground(background(Color.WHITE, 8, true));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.bottomMargin = dp(12);
        parent.addView(input, params);
        input.setContentDescription(label);
        return input;
    }

    /**
     * Tinted navy, with a 48dp minimum height for a comfortable touch target.
     */
    public CheckBox check(LinearLayout parent, String label, boolean checked) {
        CheckBox box = new CheckBox(context);
        box.setText(label);
        box.setTextSize(14);
        box.setTextColor(INK);
        box.setTypeface(typeface(400));
        box.setButtonTintList(ColorStateList.valueOf(NAVY));
        box.setMinHeight(dp(48));
        box.setChecked(checked);
        parent.addView(box);
        return box;
    }

    /**
     * An empty 1px-wide view whose height sets a vertical gap in dp.
     */
    public void space(LinearLayout parent, int heightDp) {
        View view = new View(context);
        parent.addView(view, new LinearLayout.LayoutParams(1, dp(heightDp)));
    }

    /**
     * Builds a variant of the loaded font at the given numeric weight, non-italic; the weights
     * used here are 400, 500 and 600.
     */
    public Typeface typeface(int weight) {
        return Typeface.create(font, weight, false);
    }

    public TextView subtitle(LinearLayout parent, String value) {
        TextView view = text(parent, value, 13, false);
        view.setTextColor(MUTED);
        return view;
    }

    /**
     * Creates a card whose heading row holds a 20dp icon and a title that takes the remaining
     * width through weight 1. A divider follows, so content the caller adds to the returned card
     * appears below that line.
     */
    public LinearLayout section(LinearLayout parent, String title, String iconName) {
        LinearLayout card = card(parent);
        LinearLayout heading = row(); ImageView icon = icon(iconName, 19, NAVY); heading.addView(icon, new LinearLayout.LayoutParams(dp(20), dp(20)));
        TextView titleView = new TextView(context); titleView.setText(title); titleView.setTextColor(INK); titleView.setTextSize(16); titleView.setTypeface(typeface(600));
        titleView.setIncludeFontPadding(false); titleView.setAccessibilityHeading(true); LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); titleParams.leftMargin = dp(9); heading.addView(titleView, titleParams);
        card.addView(heading, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); divider(card); return card;
    }

    public void divider(LinearLayout parent) { View item = new View(context); item.setBackgroundColor(BORDER); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)); p.topMargin = dp(12); p.bottomMargin = dp(12); parent.addView(item, p); }

    /**
     * tone must be non-null and is matched against the whole pattern, e.g. "success" gives green
     * on pale green. Any unmatched tone keeps the muted grey default.
     */
    public TextView badge(LinearLayout parent, String text, String tone) {
        int foregroundColor = MUTED; int backgroundColor = Color.rgb(241, 245, 249);
        if (tone.matches("navy|blue")) { foregroundColor = NAVY; backgroundColor = SOFT_BLUE; } else if (tone.matches("green|success")) { foregroundColor = GREEN; backgroundColor = Color.rgb(236, 253, 245); } else if (tone.matches("amber|warning")) { foregroundColor = AMBER; backgroundColor = Color.rgb(255, 251, 235); } else if (tone.matches("red|error")) { foregroundColor = RED; backgroundColor = Color.rgb(254, 242, 242); }
        TextView view = new TextView(context); view.setText(text); view.setTextSize(12); view.setTypeface(typeface(500)); view.setTextColor(foregroundColor); view.setBackground(background(backgroundColor, 6, false));
        view.setPadding(dp(9), dp(5), dp(9), dp(5)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.topMargin = dp(4); p.bottomMargin = dp(4); parent.addView(view, p); return view;
    }

    /**
     * A left-aligned, text-only navy button at least 44dp tall. The ripple has no content layer,
     * so nothing is drawn until touch, and the mask bounds the ripple to 6dp corners.
     */
    public Button link(LinearLayout parent, String text, Runnable action) {
        Button button = new Button(context); button.setText(text); button.setAllCaps(false); button.setTextSize(13); button.setTypeface(typeface(600)); button.setTextColor(NAVY);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); button.setPadding(0, dp(8), dp(4), dp(8)); button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(dp(44)); button.setMinimumHeight(dp(44));
        button.setStateListAnimator(null); button.setBackgroundTintList(null); button.setBackground(new RippleDrawable(ColorStateList.valueOf(SOFT_BLUE), null, background(Color.WHITE, 6, false)));
        button.setOnClickListener(view -> action.run()); parent.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return button;
    }

    /**
     * Maps a name to a drawable, with some aliases sharing one image; any unknown name falls back
     * to the check drawable. The icon is tinted with color and hidden from accessibility as
     * decorative.
     */
    public ImageView icon(String name, int sizeDp, int color) {
        int resource = switch (name) {
            case "home" -> R.drawable.ui_home; case "book", "classroom" -> R.drawable.ui_book; case "calendar" -> R.drawable.ui_calendar; case "users" -> R.drawable.ui_users;
            case "credit-card", "wallet" -> R.drawable.ui_credit_card; case "file" -> R.drawable.ui_file; case "shield" -> R.drawable.ui_shield; case "graduation" -> R.drawable.ui_graduation;
            case "bell" -> R.drawable.ui_bell; case "send" -> R.drawable.ui_send; case "clipboard" -> R.drawable.ui_clipboard; case "user" -> R.drawable.ui_user;
            case "clock" -> R.drawable.ui_clock; case "menu", "more" -> R.drawable.ui_menu; case "arrow-left" -> R.drawable.ui_arrow_left; case "arrow-right", "chevron-right" -> R.drawable.ui_chevron_right;
            case "log-out" -> R.drawable.ui_log_out; case "camera" -> R.drawable.ui_camera; case "search" -> R.drawable.ui_search; case "download" -> R.drawable.ui_download;
            case "upload" -> R.drawable.ui_upload; case "eye" -> R.drawable.ui_eye; case "close" -> R.drawable.ui_close; case "school" -> R.drawable.ui_school;
            case "bank" -> R.drawable.ui_bank; case "phone" -> R.drawable.ui_phone; default -> R.drawable.ui_check;
        };
        ImageView image = new ImageView(context); image.setImageResource(resource); image.setImageTintList(ColorStateList.valueOf(color)); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // These square layout params apply only when the caller adds the view without its own;
        // section() replaces them with 20dp.
        image.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))); return image;
    }

    /**
     * Formats with the en-PH currency format, including grouping and currency fraction digits; a
     * new formatter is created on each call.
     */
    public String money(double value) {
        return NumberFormat.getCurrencyInstance(Locale.forLanguageTag("en-PH")).format(value);
    }

    /**
     * Reads arguments as alternating key/value pairs and stores each value as a string. An odd
     * trailing key is ignored, e.g. json("a","1","b") yields only a. A JSON error from put is
     * rethrown as IllegalArgumentException.
     */
    public static JSONObject json(String... values) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i + 1 < values.length; i += 2) object.put(values[i], values[i + 1]);
        } catch (Exception e) { throw new IllegalArgumentException(e); }
        return object;
    }

    public static String s(JSONObject object, String key) {
        // isNull is true both for a missing key and for a JSON null, so both give an empty string;
        // other value types come back in string form.
        return object == null || object.isNull(key) ? "" : object.optString(key, "");
    }

    /**
     * Returns the first value, untrimmed, that is not blank, e.g. with name " " and title "X",
     * first(o, "name", "title") returns "X"; it returns an empty string when every key is blank.
     */
    public static String first(JSONObject object, String... keys) {
        for (String key : keys) {
            String value = s(object, key);
            if (!value.trim().isEmpty()) return value;
        }
        return "";
    }

    public static JSONArray array(JSONObject object, String key) {
        // A missing key or a value that is not an array yields a new empty array that is not
        // attached to object, so adding to it leaves object unchanged.
        JSONArray value = object == null ? null : object.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    public static JSONObject object(JSONObject object, String key) {
        // Same rule as array(): a missing key or a value that is not an object gives a detached
        // empty JSONObject.
        JSONObject value = object == null ? null : object.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }

    /**
     * Swaps underscores for spaces, e.g. "in_progress" becomes "in progress"; value must be
     * non-null.
     */
    public static String label(String value) { return value.replace('_', ' '); }
}
