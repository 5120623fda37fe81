/*
 * Collects MaterialEditText fields with ordered validator lists through add, then validate checks
 * them all and returns one combined result. The nested validators are meant to be stacked on one
 * field: EmptyValidator makes a field required, the e-mail and link checks accept an empty field,
 * and LengthValidator counts raw characters.
 */
package com.lannoren.appmakerstorenative.utils;

import android.support.annotation.NonNull;
import android.util.Patterns;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.METValidator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Validates a set of fields at once. Each field may have several validators; the first one that
 * fails puts its message on the field. Validators keep no state, so one may serve many fields.
 */
public class MaterialEditTextMassValidator {
    /**
     * A LinkedHashMap keeps fields in the order they were first added; adding the same field again
     * appends to its existing list.
     */
    private final Map<MaterialEditText, List<METValidator>> mFields = new LinkedHashMap<>();

    public void add(MaterialEditText field, METValidator validator) {
        List<METValidator> validators = mFields.get(field);
        if (validators == null) {
            validators = new ArrayList<>();
            mFields.put(field, validators);
        }
        // Validators run in the order they were added, so adding EmptyValidator first makes its
        // message win over a format message.
        validators.add(validator);
    }

    // Checks every field, so all errors show at once
    public boolean validate() {
        boolean valid = true;
        for (Map.Entry<MaterialEditText, List<METValidator>> entry : mFields.entrySet()) {
            MaterialEditText field = entry.getKey();
            // A null text is checked as an empty string, so validators never receive null.
            CharSequence text = field.getText() == null ? "" : field.getText();
            String error = null;
            for (METValidator validator : entry.getValue()) {
                // isEmpty is true only at zero length; text of spaces alone is not empty here,
                // which is why EmptyValidator trims on its own.
                if (!validator.isValid(text, text.length() == 0)) {
                    error = validator.getErrorMessage();
                    break;
                }
            }
            // A null error clears any message left on the field by an earlier validate call.
            field.setError(error);
            // One failing field makes the result false for good; later fields are still visited.
            valid &= error == null;
        }
        return valid;
    }

    public static class EmptyValidator extends METValidator {
        public EmptyValidator(String errorMessage) {
            super(errorMessage);
        }

        @Override
        public boolean isValid(@NonNull CharSequence text, boolean isEmpty) {
            // Trims before counting, so a field of only spaces has length 0 and fails.
            return text.toString().trim().length() > 0;
        }
    }

    // An empty field passes: EmptyValidator decides whether it is required
    public static class EmailValidator extends METValidator {
        public EmailValidator(String errorMessage) {
            super(errorMessage);
        }

        @Override
        public boolean isValid(@NonNull CharSequence text, boolean isEmpty) {
            return isEmpty || Patterns.EMAIL_ADDRESS.matcher(text.toString().trim()).matches();
        }
    }

    public static class LinkValidator extends METValidator {
        public LinkValidator(String errorMessage) {
            super(errorMessage);
        }

        @Override
        public boolean isValid(@NonNull CharSequence text, boolean isEmpty) {
            return isEmpty || Patterns.WEB_URL.matcher(text.toString().trim()).matches();
        }
    }

    public static class LengthValidator extends METValidator {
        private final int mMinLength;

        public LengthValidator(String errorMessage, int minLength) {
            super(errorMessage);
            mMinLength = minLength;
        }

        @Override
        public boolean isValid(@NonNull CharSequence text, boolean isEmpty) {
            // Counts untrimmed characters, so spaces count; with a minimum of 6, abc fails, and an
            // empty field fails whenever the minimum is above 0.
            return text.length() >= mMinLength;
        }
    }
}
