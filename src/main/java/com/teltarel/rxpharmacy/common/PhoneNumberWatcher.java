package com.teltarel.rxpharmacy.common;

import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.widget.EditText;

import java.util.Locale;

/**
 * Formats a US phone number as it is typed, e.g. (555) 123-4567.
 */
public class PhoneNumberWatcher extends PhoneNumberFormattingTextWatcher {

    public PhoneNumberWatcher(EditText field) {
        // The US country code fixes the formatting regardless of the device locale.
        super(Locale.US.getCountry());
        // The constructor does not attach the watcher; the caller still adds it to the field as a
        // text watcher.
        field.setInputType(InputType.TYPE_CLASS_PHONE);
    }
}
