/*
 * Holds a billing permission name as a string constant.
 */
package kr.co.sysavan.ssiap;

public final class Manifest {

    public static final class permission {
        public static final String INBILLING = "com.tmoney.vending.INBILLING";
    }
}
