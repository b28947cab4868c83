// Stand-in for com.google.firebase.abt.AbtException (firebase-abt, not served): an A/B testing
// update that could not be made.
package com.google.firebase.abt;

public class AbtException extends Exception {
    public AbtException(String message) {
        super(message);
    }
}
