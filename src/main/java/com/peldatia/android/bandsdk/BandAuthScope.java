package com.peldatia.android.bandsdk;

import java.util.List;

public enum BandAuthScope {
    READ_MY_PROFILE, 
    WRITE_POST, 
    SEND_CHAT, 
    READ_BAND_AND_USERS_LIST, 
    GUILD_BAND ;

    /**
     * Joins scope names with commas, e.g. [READ_MY_PROFILE, WRITE_POST] gives
     * "READ_MY_PROFILE,WRITE_POST".
     */
    public static String listToString(List scopes) {
        StringBuilder res = new StringBuilder();
        int index = 0;
        for (Object o : scopes) {
            BandAuthScope scope = (BandAuthScope) o;
            res.append(scope.name());
            // Counts the position itself, so a scope listed twice still gets its comma right.
            if (index++ != scopes.size()-1)
                res.append(',');
        }
        return res.toString();
    }
}
