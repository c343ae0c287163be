/*
 * Samsung database that passes its context to DBForSktAndOz and adds nothing.
 */
package kr.co.sysavan.ssiap.db;

import android.content.Context;

public class DBForSamsung extends DBForSktAndOz {

    public DBForSamsung(Context context) {
        super(context);
    }

}
