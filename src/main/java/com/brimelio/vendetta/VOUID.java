/*
 * Builds a device identification string and offers a character scramble for strings. makeUID
 * combines the Wi-Fi MAC address, the Android ID, a GUID created on first run and kept in the
 * VOUpdater shared preferences, a tp_uid or ouid value from those same preferences, and a platform
 * number that getPlatform reads from oem.ini. sepulchre XORs a string against a fixed key string
 * starting at a random offset and stores that offset as the first output char.
 */
package com.brimelio.vendetta;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.util.Random;

import org.ini4j.Ini;
import org.ini4j.Profile;

public class VOUID {
    private static final String TAG = "VOUID";
    private static Random rng;
    private static final Boolean doLogging = false;

    public VOUID() {}

    /**
     * The output is one char longer than pt: out[0] holds the offset, then out[i+1] is pt[i] XORed
     * with ab[i+offset]. For example, offset 5 and a 3-char input give 4 chars using key positions
     * 5 to 7. Inputs over 200 chars return the literal "fail".
     */
    public String sepulchre(String pt) {
        char[] ab =
            "#$I2g2W91~53DEr,P2865l-|erp98~34#Asdf@*987erH*34>aj2$08DLX=d@$:V29#2a%a%$:0O1K74I*$)JV*@d82eC#S(()DE*^aF$]d43F^&6<(V*#JDCB2ld&*7%((&S@Na*!S!|1!!sd\\f!*#&#:LKS*M:JFVEsS:VS:DF#*#)*!@1ng0n37dckz*3JVB;2@:mcv1|\\/Ep4d887::LE<SMF5765IU*9O3485289#$%&*7642293Z845u98vsvD:FK#Jsed98s*&#$v28347m;aslSA$@(JGdiHoP3)7(h)1O501#$0S158O6DES:%#%78981l6660Ng3no#@!jJ(*^aU384159653589793838Ghn~0w"
            .toCharArray();
        char[] constant = pt.toCharArray();
        char[] out = new char[constant.length+1];//"+1" for offset.

        if(constant.length>200) {
            if(doLogging) Log.i(TAG, "pt>200");
            return "fail";
        }

        // The generator is created lazily and shared by every instance through the static field.
        if(rng==null) {
            rng = new Random();
            rng.setSeed(System.nanoTime());
        }
        // The offset is 0 to 126, so the key is read at indexes up to 126 plus the input length
        // minus one.
        int offset = rng.nextInt(127);

        int i = 0;
        for(; i < constant.length; i++)
        {
            // XOR is done on the byte values, so chars above 127 are sign-extended.
            out[i+1] = (char)(((byte)constant[i])^((byte)ab[i+offset]));
        }
        out[0] = (char)offset;

        String encodedPt = new String(out);
        return encodedPt;
    }

    private String makeGUID() {
        long currentTime = System.nanoTime();
        // Uses long arithmetic: a nanoTime of 100 gives "G4300". A large product wraps around and
        // can be negative.
        long hash = currentTime * 43;
        String guid = "G" + hash;
        return guid;
    }

    public int getPlatform(Context appCon) {
        final Resources res = appCon.getResources();
        try {
            res.getBoolean(R.bool.market_origin);
        } catch (NullPointerException  e) {}

        // Defaults to 7. A missing or unreadable oem.ini, a missing oem section or oemid key, or a
        // non-numeric oemid leaves it at 7; oemid=3 yields 3.
        int packageID = 7;
        File oem = new File(VOUtils.getBaseDir(appCon) + "/oem.ini");

        try (FileReader reader = new FileReader(oem)) {
            Ini oemIni = new Ini(reader);
            Profile.Section OEMData = oemIni.get("oem");

            if(OEMData!=null) {
                final String oemIDstr = OEMData.get("oemid");
                if (oemIDstr != null) {
                    packageID = Integer.parseInt(oemIDstr);
                }
            }

        } catch (Exception e) { /* default to 7 */ }

        // oemid 11 falls back to 7.
        if (packageID == 11)
            packageID = 7;

        return packageID;
    }

    public String makeUID(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String macAddress = wm.getConnectionInfo().getMacAddress();
        String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if(doLogging) Log.i(TAG, "aid:" + androidID);

        SharedPreferences prefs = context.getSharedPreferences("VOUpdater", Context.MODE_PRIVATE);
        String storedGUID = prefs.getString("guid", "undefined");

        if(doLogging) Log.i(TAG, "guid:" + storedGUID);

        String thirdParty = prefs.getString("tp_uid", "undefined");

        String uid;

        // The GUID is created once and committed synchronously, so later calls reuse the stored
        // value.
        if(storedGUID.equals("undefined"))//first run only
        {
            storedGUID = makeGUID();
            SharedPreferences.Editor spe = prefs.edit();
            spe.putString("guid", storedGUID);
            spe.commit();
        }

        int platform = getPlatform(context);

        // A stored ouid replaces the tp field; otherwise tp_uid, or "undefined" if absent, is
        // used. The platform is appended right after "'3133", so platform 7 ends the string with
        // "'31337".
        String outlawID = prefs.getString("ouid", "undefined");

        // include mac, android, guid, platform.
        if(outlawID.equals("undefined"))
            uid = "mac='" + macAddress + "'aid='" + androidID + "'guid='" + storedGUID + "'tp='" + thirdParty + "'3133" + platform;
        else
            uid = "mac='" + macAddress + "'aid='" + androidID + "'guid='" + storedGUID + "'ouid='" + outlawID + "'3133" + platform;

        return uid;
    }
}
