/*
 * Loads five launch parameters once into the shared params array, either from the application
 * properties or, when "sid" is missing, from AppUtil.loadFiParams. getAuthState then turns the
 * first of these parameters into a state code.
 */
package au;

import unnamed.AppUtil;
import unnamed.BaseScreen;

public class Authorize {

    public static String[] params;

    public static final String getParam(int index) {
        // While params is null, every call retries loadParams. A failed load or an index outside
        // the array gives null.
        if ((params != null) || loadParams()) {
            if ((index >= 0) && (index < params.length)) {
                return params[index];
            }
        }
        return null;
    }

    public static final int getAuthState() {
        String status;
        // Codes are 0 for no first parameter, 1 for "-1", 2 for "0" and 3 for anything else.
        if ((status = getParam(0)) == null) {
            return 0;
        }
        if (status.equals("-1")) {
            return 1;
        } else if (status.equals("0")) {
            return 2;
        } else {
            return 3;
        }
    }

    public static final boolean loadParams() {
        try {
            params = new String[5];
            if (((params[0] = BaseScreen.midlet.getAppProperty("sid")) == null)) {
                try {
                    params = AppUtil.loadFiParams(params.length);
                    return true;
                } catch (Exception e) {
                }
            } else {
                params[1] = BaseScreen.midlet.getAppProperty("auth-mode");
                params[2] = BaseScreen.midlet.getAppProperty("auth-value");
                params[3] = BaseScreen.midlet.getAppProperty("opid");
                params[4] = BaseScreen.midlet.getAppProperty("surl");
                return true;
            }
        } catch (Throwable ex) {
        }

        params = null;
        return false;
    }
}
