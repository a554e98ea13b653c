/*
 * Holds the shared strings and codes that link the services to the activity: the broadcast action
 * and its two extra keys, the result status codes, and the SharedPreferences keys.
 */
package tw.garrivan.note;

public class Constants {

    // Defines a custom Intent action
    public static final String BROADCAST_ACTION =
            "tw.garrivan.note.BROADCAST_ACTION";

    // Defines the key for the status "extra" in an Intent
    public static final String EXTENDED_DATA_STATUS =
            "tw.garrivan.note.STATUS";
    /**
     * Key for the text extra, which the receiver shows as a toast or, after a successful download,
     * reads as the saved file name.
     */
    public static final String EXTENDED_DATA_MSG =
            "tw.garrivan.note.MSG";

    /**
     * Codes from 2 to 7 come in fail/ok pairs for token registration, version check and download;
     * all values must stay distinct because the receiver's switch dispatches on them.
     */
    public static final int STATE_ACTION_OK = 0;
    public static final int STATE_ACTION_FAIL = 1;
    public static final int STATE_ACTION_GETIDOK = 2;
    public static final int STATE_ACTION_GETIDFAIL = 3;
    public static final int  STATE_ACTION_CHKNEWFAIL =4;
    public static final int  STATE_ACTION_CHKNEWOK =5;
    public static final int STATE_ACTION_GETNEWFAIL = 6;
    public static final int STATE_ACTION_GETNEWOK = 7;



    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    /**
     * The NOTY_* keys name SharedPreferences entries; NOTY_LAST_VER holds the latest version that
     * the check service read from the server.
     */
    public static final String NOTY_MESSAGE = "NOTY_MESSAGE";
    public static final String NOTY_TITLE = "NOTY_TITLE";
    public static final String NOTY_URL = "NOTY_URL";
    public static final String NOTY_LAST_VER = "NOTY_LAST_VER";
}
