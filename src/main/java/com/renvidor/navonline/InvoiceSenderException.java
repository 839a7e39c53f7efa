/*
 * Stops a run whose settings cannot be used, such as a proxy protocol other than http or https.
 */
package com.renvidor.navonline;

public class InvoiceSenderException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvoiceSenderException(String message) {
        super(message);
    }
}
