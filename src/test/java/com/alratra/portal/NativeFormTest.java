/*
 * Builds NativeForm controls from a JSON schema and starting values inside a column from the
 * activity, then reads them back. values(false) returns what the controls hold even while required
 * fields are empty. values() refuses the first empty required field in schema order by throwing
 * IllegalArgumentException with "Complete <label>.". The second test passes true as the last
 * constructor argument and checks the learner layout that results.
 */
package com.alratra.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeFormTest {
    @Test
    public void valuesEnforceRequiredFieldsAndReadEveryKindOfControl() throws Exception {
        MainActivity activity = Host.start();
        LinearLayout parent = activity.ui.column();
        JSONArray schema = new JSONArray("[{name:'first_name',label:'First name',required:true},"
                + "{name:'sex',label:'Sex',required:true,options:['Male','Female']},"
                + "{name:'tags',label:'Tags',type:'multiselect',options:[{value:'a',label:'A'},{value:'b',label:'B'}]},"
                + "{name:'consent',label:'Consent',type:'checkbox',required:true}]");
        // Expected output: " Ana " is trimmed to "Ana", the preset tag "b" stays selected, the
        // unticked checkbox reads false, and sex is absent because no option is chosen.
        NativeForm form = new NativeForm(activity, parent, schema, new JSONObject("{first_name:' Ana ',tags:['b']}"), false);
        assertEquals("{\"first_name\":\"Ana\",\"tags\":[\"b\"],\"consent\":false}", form.values(false).toString());
        // Both Sex and Consent are empty, but Sex is refused first because it comes first in the
        // schema.
        refused(form, "Complete Sex.");
        ((Spinner) find(parent, Spinner.class, "Sex *")).setSelection(2);
        refused(form, "Complete Consent.");
        ((CheckBox) find(parent, CheckBox.class, "Consent *")).setChecked(true);
        assertEquals("Female", form.values().getString("sex"));
    }

    @Test
    public void theLearnerFormShowsTheDateAfterTheAttestation() throws Exception {
        MainActivity activity = Host.start();
        LinearLayout parent = activity.ui.column();
        // With true, the date field is found as "Date Accomplished" although its schema label is
        // "Date".
        new NativeForm(activity, parent, new JSONArray("[{name:'date_accomplished',label:'Date',type:'date'},"
                + "{name:'attestation',label:'I attest',type:'checkbox'}]"), new JSONObject(), true);
        View date = find(parent, android.widget.EditText.class, "Date Accomplished");
        View attestation = find(parent, CheckBox.class, "I attest");
        LinearLayout section = (LinearLayout) attestation.getParent();
        // The attestation checkbox and the date share one parent, and the checkbox comes first;
        // the date is also not editable.
        assertTrue(section.indexOfChild(attestation) < section.indexOfChild(date));
        assertFalse(date.isEnabled());
    }

    /**
     * fail() turns a normal return from values() into a test failure; the message must match
     * exactly.
     */
    private static void refused(NativeForm form, String message) {
        try {
            form.values();
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    /**
     * Matches text and content description, then filters by class, because a plain label can carry
     * the same text as its control.
     */
    private static View find(View root, Class<?> type, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) if (type.isInstance(view)) return view;
        throw new AssertionError("No " + text);
    }
}
