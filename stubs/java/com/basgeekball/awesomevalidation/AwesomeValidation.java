/* Stand-in for AwesomeValidation (not served by any registry here): a small working replacement, written from the app's calls. */
package com.basgeekball.awesomevalidation;

import android.app.Activity;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Form validation: rules are registered per EditText (by view id in an Activity) and checked by
 * validate(), which sets EditText.setError(message) on each failing field.
 */
public class AwesomeValidation {

    private final ValidationStyle style;
    private final List<Rule> rules = new ArrayList<Rule>();

    public AwesomeValidation(ValidationStyle style) {
        this.style = style;
    }

    /** The whole text of the field must match the regular expression. */
    public void addValidation(Activity activity, int viewId, String regex, int errMsgId) {
        addValidation(activity, viewId, Pattern.compile(regex), errMsgId);
    }

    /** The whole text of the field must match the pattern (e.g. android.util.Patterns.EMAIL_ADDRESS). */
    public void addValidation(Activity activity, int viewId, Pattern pattern, int errMsgId) {
        rules.add(new Rule(activity, viewId, pattern, 0, errMsgId));
    }

    /** The text of the confirmation field must equal the text of the original field. */
    public void addValidation(Activity activity, int confirmationViewId, int originalViewId, int errMsgId) {
        rules.add(new Rule(activity, confirmationViewId, null, originalViewId, errMsgId));
    }

    /** Checks every rule; returns true only when all of them pass. */
    public boolean validate() {
        for (Rule rule : rules) {
            rule.field().setError(null);
        }
        boolean valid = true;
        Set<EditText> failed = new HashSet<EditText>();
        for (Rule rule : rules) {
            EditText field = rule.field();
            if (rule.passes(field)) {
                continue;
            }
            valid = false;
            if (style == ValidationStyle.BASIC && failed.add(field)) {
                field.setError(rule.activity.getString(rule.errMsgId));
            }
        }
        return valid;
    }

    private static final class Rule {
        final Activity activity;
        final int viewId;
        final Pattern pattern;      // null for a confirmation rule
        final int originalViewId;
        final int errMsgId;

        Rule(Activity activity, int viewId, Pattern pattern, int originalViewId, int errMsgId) {
            this.activity = activity;
            this.viewId = viewId;
            this.pattern = pattern;
            this.originalViewId = originalViewId;
            this.errMsgId = errMsgId;
        }

        /** Looked up at validation time, so the rule may be added before the view is fetched. */
        EditText field() {
            return (EditText) activity.findViewById(viewId);
        }

        boolean passes(EditText field) {
            String text = field.getText().toString();
            if (pattern != null) {
                return pattern.matcher(text).matches();
            }
            EditText original = (EditText) activity.findViewById(originalViewId);
            return text.equals(original.getText().toString());
        }
    }
}
