/*
 * Package checks for the library. isLocalPackageValid reports whether the host app's package name
 * is on a fixed allow list and logs the outcome, and isRemoteServiceAvailiable returns false
 * whatever context it gets.
 */
package de.tellero.viwi.mib3.library.internal.vex;

import android.content.Context;

import de.tellero.viwi.mib3.library.internal.diagnostic.L;

public class VexPackageUtils {

    /**
     * Exact package names that isLocalPackageValid accepts; a name that only shares a prefix or
     * differs in letter case does not match.
     */
    private static final String[] WHITELISTED_PACKAGES = {
            "cz.skodaauto.connect",
            "com.volkswagen.viwi",
            "com.vw.infotainment.aa.app1",
            "com.vw.infotainment.aa.app2",
            "com.vw.infotainment.aa.app3",
            "com.vw.infotainment.aa.app4",
            "com.vw.infotainment.aa.app5",
            "com.vw.infotainment.aa.app6",
            "com.vw.infotainment.aa.app7",
            "com.vw.infotainment.aa.app8",
            "com.vw.infotainment.aa.app9",
            "com.vw.infotainment.aa.app10",
            "com.sk.infotainment.aa.app1",
            "com.sk.infotainment.aa.app2",
            "com.sk.infotainment.aa.app3",
            "com.sk.infotainment.aa.app4",
            "com.sk.infotainment.aa.app5",
            "com.sk.infotainment.aa.app6",
            "com.sk.infotainment.aa.app7",
            "com.sk.infotainment.aa.app8",
            "com.sk.infotainment.aa.app9",
            "com.sk.infotainment.aa.app10",
            "com.seat.infotainment.aa.app1",
            "com.seat.infotainment.aa.app2",
            "com.seat.infotainment.aa.app3",
            "com.seat.infotainment.aa.app4",
            "com.seat.infotainment.aa.app5",
            "com.seat.infotainment.aa.app6",
            "com.seat.infotainment.aa.app7",
            "com.seat.infotainment.aa.app8",
            "com.seat.infotainment.aa.app9",
            "com.seat.infotainment.aa.app10",
    };

    /**
     * Compares the name from context.getPackageName() with each entry using equals and stops at
     * the first match; a null context throws NullPointerException.
     */
    public static boolean isLocalPackageValid(Context context) {
        String localPackage = context.getPackageName();
        for (String WHITELISTED_PACKAGE : WHITELISTED_PACKAGES) {
            if (localPackage.equals(WHITELISTED_PACKAGE)) {
                L.d("Local package is valid");
                return true;
            }
        }
        L.d("Local package is not valid");
        return false;
    }

    public static boolean isRemoteServiceAvailiable(Context context){
        return false;
    }
}
