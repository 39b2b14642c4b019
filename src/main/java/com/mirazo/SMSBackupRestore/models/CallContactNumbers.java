/*
 * Adapts CallContact entries to ContactNumbers. The first contact sets the name, the number and
 * the count. Each later contact adds its number and its call count, and a repeated number only
 * raises the total.
 */
package com.mirazo.SMSBackupRestore.models;

import java.io.Serializable;

/**
 * The numbers of one contact in a call log backup, with their total number of calls.
 */
public class CallContactNumbers extends ContactNumbers implements Serializable {
    private static final long serialVersionUID = 2580135961120386924L;

    public CallContactNumbers(CallContact contact) {
        super(contact.getName(), contact.getNumber(), contact.getCount());
    }

    public void addNumber(CallContact contact) {
        addNumber(contact.getNumber(), contact.getCount());
    }
}
