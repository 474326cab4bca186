/* Stand-in for AwesomeValidation (not served by any registry here): a small working replacement, written from the app's calls. */
package com.basgeekball.awesomevalidation;

/** How failures are shown. BASIC: the error message is set on the failing EditText. */
public enum ValidationStyle {
    BASIC
}
