/*
 * Alleh database that passes its context to DBForSktAndOz and adds nothing.
 */
package kr.co.sysavan.ssiap.db;

import android.content.Context;

public class DBForAlleh extends DBForSktAndOz {    
    public DBForAlleh(Context context) {
        super(context);
    }
}
