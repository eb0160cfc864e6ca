/*
 * Compile-time switches and keys for the package; each flag is a constant, so code that tests it
 * is fixed when built.
 */
package com.prirator.tools;

public class Config
{
	public static final boolean BUGSENSE = true;
	
    public static final boolean RING = true;

    public static final String YOUTUBE_KEY = "YOUR_YOUTUBE_API_KEY";

    public static final boolean FAKE_DATA = false;
    public static final boolean SHOWLOG = false;
    public static final boolean WRITELOG = false;
 
	static public final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final boolean FILTER_TINYFINDERS = false;

    
    /**
     * Package-private list of six Bluetooth device addresses in colon-separated hex form.
     */
    static final String[] TEST_DEVICES = new String[]{
            "CE:A5:C2:AD:F6:0A",
            "F5:0D:CF:C1:75:04",
            "EF:8D:2A:95:6E:67",
            "F8:9C:D9:56:C9:3B",
            "EB:59:91:DF:D2:3B",
            "D7:FA:4A:FB:E6:6C"
    };

}
