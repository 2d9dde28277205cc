/*
 * Builds Android input controls from a JSON schema array, pre-fills them from a values object, and
 * later reads them back into JSON. The constructor walks the schema once and creates a checkbox, a
 * checkbox group, a dropdown spinner or a text field for each named field. Each control goes into
 * inputs, and its schema entry goes into fields, under the same name. values() walks inputs in
 * insertion order and converts each control back to a JSON value, using fields for the required
 * flag and the spinner options. Every control reports edits through activity.setDirty(true). A
 * schema containing an "attestation" field switches on a learner layout with extra headings,
 * relabelled fields and a moved date field.
 */
package com.alratra.portal;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeForm {
    private final MainActivity activity;
    /**
     * Holds one control per field name: a CheckBox, a List of CheckBoxes for a multiselect, a
     * Spinner or an EditText. Insertion order follows the schema, so values() checks and emits
     * fields top to bottom, and a repeated name replaces the earlier control.
     */
    private final Map<String, Object> inputs = new LinkedHashMap<>();
    /**
     * Holds the schema entry for each name in inputs; values() reads it for the required flag, the
     * error label and the spinner options.
     */
    private final Map<String, JSONObject> fields = new LinkedHashMap<>();

    /**
     * When locked is true, every control is created disabled, so saved values are shown but cannot
     * be edited.
     */
    NativeForm(MainActivity activity, LinearLayout parent, JSONArray schema, JSONObject values, boolean locked) {
        this.activity = activity;
        // Learner mode (tesda) is on as soon as any schema entry is named "attestation".
        boolean tesda = false;
        for (int i = 0; i < schema.length(); i++) {
            if (schema.optJSONObject(i) != null && schema.optJSONObject(i).optString("name").equals("attestation")) tesda = true;
        }
        JSONArray displaySchema = schema;
        if (tesda) {
            // Learner forms show the accomplished date directly after the attestation.
            displaySchema = new JSONArray();
            JSONObject accomplished = null;
            // If several entries are named date_accomplished, the last one wins.
            for (int i = 0; i < schema.length(); i++) if (schema.optJSONObject(i) != null && schema.optJSONObject(i).optString("name").equals("date_accomplished")) accomplished = schema.optJSONObject(i);
            for (int i = 0; i < schema.length(); i++) {
                JSONObject field = schema.optJSONObject(i);
                // date_accomplished is skipped where it stands and re-added right after
                // attestation. For example, [date_accomplished, last_name, attestation] becomes
                // [last_name, attestation, date_accomplished].
                if (field == null || field.optString("name").equals("date_accomplished")) continue;
                displaySchema.put(field);
                if (field.optString("name").equals("attestation") && accomplished != null) displaySchema.put(accomplished);
            }
        }
        // Starts as parent and is replaced by each new section, so later fields land in the latest
        // section while sections themselves are always added to parent.
        LinearLayout container = parent;
        for (int fieldIndex = 0; fieldIndex < displaySchema.length(); fieldIndex++) {
            JSONObject field = displaySchema.optJSONObject(fieldIndex);
            if (field == null) continue;
            String name = field.optString("name");
            String type = field.optString("type", "text");
            // Section entries need no name and produce no input; they only open a new container.
            if (type.equals("section")) {
                container = activity.ui.section(parent, field.optString("label"), "file");
                continue;
            }
            // Unnamed entries that are not sections get no control and are left out of values().
            if (name.isEmpty()) continue;
            if (tesda) {
                // A non-empty heading opens a new section before this field. For example,
                // last_name opens "2. Learner / Manpower Profile" with the "user" icon.
                String heading = sectionTitle(name);
                if (!heading.isEmpty()) {
                    String icon = name.equals("privacy_consent") ? "shield"
                        : name.equals("attestation") ? "check" : "user";
                    container = activity.ui.section(parent, heading, icon);
                }
                // These subheadings stay inside the current section and mark the first field of
                // the address, birthplace and guardian groups.
                if (name.equals("address_number_street")) {
                    activity.ui.space(container, 8);
                    activity.ui.text(container, "Complete Permanent Mailing Address", 14, true);
                }
                if (name.equals("birthplace_city")) {
                    activity.ui.space(container, 8);
                    activity.ui.text(container, "Birthplace", 14, true);
                }
                if (name.equals("guardian_name")) {
                    activity.ui.space(container, 8);
                    activity.ui.text(container, "Parent / Guardian", 14, true);
                }
            }
            // Recorded before the control is built; each branch below then puts the matching
            // control into inputs under the same name.
            fields.put(name, field);
            // Falls back to Ui.label(name) when the schema has no "label"; learner mode may then
            // override the result for known names.
            String displayLabel = field.optString("label", Ui.label(name));
            if (tesda) displayLabel = learnerLabel(name, displayLabel);
            // The " *" goes on the visible label only; displayLabel without the star is reused for
            // the spinner placeholder.
            String label = displayLabel + (field.optBoolean("required") ? " *" : "");
            JSONArray options = field.optJSONArray("options");
            // Both boolean and checkbox types become one CheckBox, checked from values via
            // optBoolean, which gives false when the name is absent.
            if (type.equals("boolean") || type.equals("checkbox")) {
                CheckBox check = activity.ui.check(container, label, values.optBoolean(name));
                check.setEnabled(!locked);
                check.setOnCheckedChangeListener((button, checked) -> activity.setDirty(true));
                inputs.put(name, check);
                continue;
            }
            // A multiselect with no options array fails this test and the next one, and ends up as
            // a plain text field.
            if (type.equals("multiselect") && options != null) {
                activity.ui.text(container, label, 13, true);
                if (tesda && name.equals("client_classifications")) {
                    activity.ui.subtitle(container, "Select all classifications that apply.");
                }
                List<CheckBox> boxes = new ArrayList<>();
                JSONArray selected = values.optJSONArray(name);
                for (int option = 0; option < options.length(); option++) {
                    JSONObject item = options.optJSONObject(option);
                    // An option may be a plain string, used as both value and label, or an object
                    // with "value" and an optional "label".
                    String value = item == null ? options.optString(option) : item.optString("value");
                    boolean checked = false;
                    if (selected != null) {
                        // A box starts checked if its value appears anywhere in the saved array;
                        // repeated entries change nothing.
                        for (int index = 0; index < selected.length(); index++) if (value.equals(selected.optString(index))) checked = true;
                    }
                    CheckBox box = activity.ui.check(container, item == null ? value : item.optString("label", value), checked);
                    box.setBackground(activity.ui.background(Color.WHITE, 8, true));
                    box.setPadding(activity.ui.dp(10), activity.ui.dp(8), activity.ui.dp(10), activity.ui.dp(8));
                    LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    boxParams.bottomMargin = activity.ui.dp(8);
                    box.setLayoutParams(boxParams);
                    // The tag carries the option value, so values() can rebuild the selection from
                    // the boxes alone.
                    box.setTag(value);
                    box.setEnabled(!locked);
                    box.setOnCheckedChangeListener((button, isChecked) -> activity.setDirty(true));
                    boxes.add(box);
                }
                inputs.put(name, boxes);
                activity.ui.space(container, 10);
                continue;
            }
            // Any other field with a non-empty options array becomes a dropdown, whatever its
            // type; an empty array gives a text field.
            if (options != null && options.length() > 0) {
                activity.ui.text(container, label, 13, true).setTextColor(Ui.MUTED);
                Spinner spinner = new Spinner(activity, Spinner.MODE_DROPDOWN);
                // The extra slot holds the placeholder, so option i sits at position i + 1. For
                // example, options ["A","B"] with saved value "B" give labels ["Select …","A","B"]
                // and selected = 2.
                String[] labels = new String[options.length() + 1];
                labels[0] = "Select " + displayLabel.toLowerCase(Locale.ROOT);
                int selected = 0;
                for (int option = 0; option < options.length(); option++) {
                    JSONObject item = options.optJSONObject(option);
                    labels[option + 1] = item == null ? options.optString(option) : item.optString("label", item.optString("value"));
                    String value = item == null ? options.optString(option) : item.optString("value");
                    // If no option matches the saved value, selected stays 0 and the placeholder
                    // shows; if several match, the last one wins.
                    if (value.equals(Ui.s(values, name))) selected = option + 1;
                }
                spinner.setAdapter(selectAdapter(labels));
                spinner.setSelection(selected);
                spinner.setMinimumHeight(activity.ui.dp(48));
                spinner.setPadding(activity.ui.dp(2), 0, activity.ui.dp(28), 0);
                spinner.setBackgroundColor(Color.TRANSPARENT);
                spinner.setEnabled(!locked);
                spinner.setContentDescription(label);
                // The frame draws the rounded background and overlays a rotated chevron at the
                // end; the spinner's 28dp right padding keeps text clear of it.
                FrameLayout selectFrame = new FrameLayout(activity);
                selectFrame.setBackground(activity.ui.background(Color.rgb(249, 249, 251), 8, true));
                selectFrame.addView(spinner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ImageView chevron = activity.ui.icon("chevron-right", 16, Ui.MUTED);
                chevron.setRotation(90);
                chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                FrameLayout.LayoutParams chevronParams = new FrameLayout.LayoutParams(
                        activity.ui.dp(16), activity.ui.dp(16), Gravity.CENTER_VERTICAL | Gravity.END);
                chevronParams.rightMargin = activity.ui.dp(12);
                selectFrame.addView(chevron, chevronParams);
                selectFrame.setAlpha(locked ? 0.7f : 1f);
                container.addView(selectFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                activity.ui.space(container, 14);
                inputs.put(name, spinner);
                // Only a position different from the last one seen marks the form dirty, so a
                // callback that merely reports the pre-filled selection is ignored.
                final int[] lastSelection = {selected};
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onNothingSelected(AdapterView<?> parent) {}
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (position != lastSelection[0]) { lastSelection[0] = position; activity.setDirty(true); }
                    }
                });
                continue;
            }
            // Text fields default to sentence capitalisation; email, number and tel swap the
            // keyboard type. Number allows digits only, with no sign or decimal flags, and every
            // other type keeps the default.
            int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
            if (type.equals("email")) inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            else if (type.equals("number")) inputType = InputType.TYPE_CLASS_NUMBER;
            else if (type.equals("tel")) inputType = InputType.TYPE_CLASS_PHONE;
            EditText input = activity.ui.input(container, label, Ui.s(values, name), inputType);
            // A date is free text with a format hint only; nothing here checks the format.
            if (type.equals("date")) input.setHint("YYYY-MM-DD");
            if (type.equals("textarea")) { input.setSingleLine(false); input.setMinLines(3); }
            input.setEnabled(!locked);
            // The watcher is attached after the initial text is set, so pre-filling does not mark
            // the form dirty.
            input.addTextChangedListener(watch(() -> activity.setDirty(true)));
            inputs.put(name, input);
        }
    }

    /**
     * Wraps the labels in an ArrayAdapter that restyles both the closed spinner view and each
     * dropdown row through appearance().
     */
    private ArrayAdapter<String> selectAdapter(String[] labels) {
        return new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, labels) {
            public View getView(int position, View convertView, ViewGroup parent) {
                return appearance((TextView) super.getView(position, convertView, parent), position, true);
            }

            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return appearance((TextView) super.getDropDownView(position, convertView, parent), position, false);
            }

            // closedView is true for the closed spinner view, which keeps its own background.
            // Dropdown rows get white. Row 0, the placeholder, is drawn muted.
            private TextView appearance(TextView view, int position, boolean closedView) {
                view.setTextSize(15);
                view.setTypeface(activity.ui.typeface(400));
                view.setTextColor(position == 0 ? Ui.MUTED : Ui.INK);
                // Labels may wrap to two lines, and each row keeps at least a 48dp touch height.
                view.setSingleLine(false);
                view.setMaxLines(2);
                view.setMinHeight(activity.ui.dp(48));
                view.setPadding(activity.ui.dp(12), activity.ui.dp(10), activity.ui.dp(12), activity.ui.dp(10));
                if (!closedView) view.setBackgroundColor(Color.WHITE);
                return view;
            }
        };
    }

    /**
     * Maps the first field of each learner section to its numbered heading; the empty string means
     * no new section starts at that field.
     */
    private String sectionTitle(String name) {
        switch (name) {
            case "last_name": return "2. Learner / Manpower Profile";
            case "sex": return "3. Personal Information";
            case "client_classifications": return "4. Learner / Trainee / Student Classification";
            case "scholarship_package": return "7–8. Course and Scholarship";
            case "privacy_consent": return "9. Privacy Consent and Disclaimer";
            case "attestation": return "10. Applicant’s Declaration";
            default: return "";
        }
    }

    /**
     * Gives learner-mode display labels by field name; any other name keeps the fallback, which is
     * the schema label or the derived one.
     */
    private String learnerLabel(String name, String fallback) {
        switch (name) {
            case "last_name": return "Last Name";
            case "first_name": return "First Name";
            case "middle_name": return "Middle Name";
            case "extension_name": return "Extension Name (Jr., Sr.)";
            case "address_number_street": return "Number / Street";
            case "address_barangay": return "Barangay";
            case "address_district": return "District";
            case "address_city": case "birthplace_city": return "City / Municipality";
            case "address_province": case "birthplace_province": return "Province";
            case "address_region": case "birthplace_region": return "Region";
            case "email_facebook": return "Email Address / Facebook Account";
            case "contact_no": return "Contact Number";
            case "nationality": return "Nationality";
            case "sex": return "Sex";
            case "civil_status": return "Civil Status";
            case "employment_status": return "Employment Before Training";
            case "employment_type": return "Employment Type (wage-employed / underemployed only)";
            case "birthdate": return "Birthdate";
            case "educational_attainment": return "Educational Attainment Before Training";
            case "guardian_name": return "Name";
            case "guardian_address": return "Complete Permanent Mailing Address";
            case "client_classifications": return "Learner Classification";
            case "client_classification_other": return "Other Classification (if Others is selected)";
            case "scholarship_package": return "If Scholar, Scholarship Package (TWSP, PESFA, STEP, others)";
            case "privacy_consent": return "Choose your consent response";
            case "date_accomplished": return "Date Accomplished";
            default: return fallback;
        }
    }

    /**
     * Same as values(true), so a missing required field throws.
     */
    JSONObject values() { return values(true); }

    /**
     * Builds a new JSONObject from the current state of every control. With validateRequired
     * false, incomplete drafts can be collected; with true, the first empty required field in
     * schema order throws an IllegalArgumentException.
     */
    JSONObject values(boolean validateRequired) {
        JSONObject values = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : inputs.entrySet()) {
                String name = entry.getKey();
                Object control = entry.getValue();
                Object value;
                if (control instanceof CheckBox) {
                    // Checkboxes always contribute a Boolean, even when unchecked.
                    value = ((CheckBox) control).isChecked();
                } else if (control instanceof List<?>) {
                    JSONArray selected = new JSONArray();
                    // Collects the tags of the checked boxes in option order; none checked gives
                    // an empty array.
                    for (Object item : (List<?>) control) if (((CheckBox) item).isChecked()) selected.put(((CheckBox) item).getTag().toString());
                    value = selected;
                } else if (control instanceof Spinner) {
                    // Position 0 is the "Select ..." placeholder.
                    int index = ((Spinner) control).getSelectedItemPosition() - 1;
                    // Steps back past the placeholder. For example, position 2 gives index 1,
                    // which is the second option's value; position 0 gives index -1, which gives
                    // "".
                    JSONArray options = fields.get(name).optJSONArray("options");
                    JSONObject option = index < 0 ? null : options.optJSONObject(index);
                    value = index < 0 ? "" : option == null ? options.optString(index) : option.optString("value");
                } else {
                    value = ((EditText) control).getText().toString().trim();
                }
                // Counts as empty: an unchecked box, an empty selection or an empty string. So a
                // required checkbox must be ticked to pass.
                boolean empty = value instanceof Boolean ? !((Boolean) value)
                    : value instanceof JSONArray ? ((JSONArray) value).length() == 0
                    : String.valueOf(value).isEmpty();
                if (validateRequired && fields.get(name).optBoolean("required") && empty) {
                    // The message uses the schema label or the raw name, not the learner-mode
                    // override.
                    throw new IllegalArgumentException("Complete " + fields.get(name).optString("label", name) + ".");
                }
                // A spinner left on the placeholder is left out entirely, while empty text,
                // unchecked boxes and empty arrays are still written.
                if (!(control instanceof Spinner) || !String.valueOf(value).isEmpty()) values.put(name, value);
            }
            return values;
        } catch (JSONException ignored) {
            // A JSONException while building the result is turned into an IllegalArgumentException
            // with a general message, the same type the required-field check throws.
            throw new IllegalArgumentException("Check the form and try again.");
        }
    }

    /**
     * Adapts a Runnable to TextWatcher and runs it once per onTextChanged; the other two callbacks
     * do nothing.
     */
    static TextWatcher watch(Runnable changed) {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) { changed.run(); }
            public void afterTextChanged(Editable value) {}
        };
    }
}
