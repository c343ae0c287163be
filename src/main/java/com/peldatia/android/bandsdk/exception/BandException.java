/*
 * Unchecked exception wrapping a cause: the constructor prints the cause's trace at once, and
 * printStackTrace prints the cause's trace before its own.
 */
package com.peldatia.android.bandsdk.exception;

public class BandException extends RuntimeException {
    private Throwable preException = null;

    public BandException(Throwable e) {
        this.preException = e;
        e.printStackTrace();
    }

    public Throwable getPreException() {
        return this.preException;
    }

    @Override
    public void printStackTrace() {
        this.preException.printStackTrace();
        super.printStackTrace();
    }

}
