/*
 * Stores game settings through SSPreferrence, either as typed values or, in encrypt mode, as
 * strings whose key and value are both encrypted with the seed. In encrypt mode the typed setters
 * and getters convert to and from text and reuse setString and getString. A value written in one
 * mode is looked up under a different key in the other, so the mode and seed should be set before
 * any read or write.
 */
package kr.co.sysavan;

import android.app.Application;

import kr.co.sysavan.ssutils.SSPreferrence;
import kr.co.sysavan.ssutils.SSUtils;

public class SSGameProperty {
    private static boolean mEncryptMode = false;
    private static String mDefaultSeed = "ENCRYPT_SEED_KEY";

    public static void setEncryptMode(boolean m){ mEncryptMode = m; }

    /**
     * Keeps at most the first 16 characters, so a 20-character seed is cut to 16 and a shorter one
     * is kept whole; a null seed throws.
     */
    public static void setEncryptSeed(String s){
        mDefaultSeed = s;
        if(mDefaultSeed.length() > 16){ mDefaultSeed = mDefaultSeed.substring(0, 16); }
    }

    public static void setApplication(Application app){ SSUtils.setApp(app); }
    public static void setString(String key, String val){
        if(mEncryptMode){
            try {
                // Line breaks and spaces are removed from the encrypted key to make a single-token
                // preference name; getString strips it the same way so that lookups match.
                String eKey = SimpleCrypto.encrypt(mDefaultSeed, key).replace("\n", "").replace("\r", "").replace(" ", "");
                String eValue = SimpleCrypto.encrypt(mDefaultSeed, val);
                SSPreferrence.setPrefString(eKey, eValue);
            }catch(Exception e){
                e.printStackTrace();
            }
        } else {
            SSPreferrence.setPrefString(key, val);
        }
    }

    public static void setBool(String key, boolean val){
        if(mEncryptMode){
            setString(key, Boolean.toString(val));
        } else {
            SSPreferrence.setPrefBoolean(key, val);
        }
    }

    public static void setInt(String key, int val){
        if(mEncryptMode){
            setString(key, Integer.toString(val));
        } else {
            SSPreferrence.setPrefInt(key, val);
        }
    }

    public static void setDouble(String key, double val){
        if(mEncryptMode) {
            setString(key, Double.toString(val));
        } else {
            // Stored as a float, so the value read back keeps only float precision.
            SSPreferrence.setPrefFloat(key, (float)val);
        }
    }

    public static String getString(String key, String defVal){
        String s = defVal;
        if(mEncryptMode) {
            try {
                String eKey = SimpleCrypto.encrypt(mDefaultSeed, key).replace("\n", "").replace("\r", "").replace(" ", "");
                // The default is encrypted as well, so a missing key decrypts back to defVal; if
                // anything throws, s stays defVal.
                String eValue = SimpleCrypto.encrypt(mDefaultSeed, defVal);
                s = SimpleCrypto.decrypt(mDefaultSeed, SSPreferrence.getPrefString(eKey, eValue));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            s = SSPreferrence.getPrefString(key, defVal);
        }
        return s;
    }
    public static boolean getBool(String key, boolean defVal){
        boolean ret = defVal;
        if(mEncryptMode){
            try {
                // parseBoolean returns false for any text other than "true" (ignoring case); for
                // int and double, a parse failure leaves defVal.
                ret = Boolean.parseBoolean(getString(key, Boolean.toString(defVal)));
            } catch (Exception e){}
        } else {
            ret = SSPreferrence.getPrefBoolean(key, defVal);
        }
        return ret;
    }
    public static int getInt(String key, int defVal){
        int ret = defVal;
        if(mEncryptMode) {
            try {
                ret = Integer.parseInt(getString(key, Integer.toString(defVal)));
            } catch (Exception e) {
            }
        } else {
            ret = SSPreferrence.getPrefInt(key, defVal);
        }
        return ret;
    }
    public static double getDouble(String key, double defVal){
        double ret = defVal;
        if(mEncryptMode) {
            try {
                ret = Double.parseDouble(getString(key, Double.toString(defVal)));
            }catch(Exception e){}
        } else {
            ret = SSPreferrence.getPrefFloat(key, (float)defVal);
        }
        return ret;
    }

    public static void dump(){ SSPreferrence.dump(); }
}
