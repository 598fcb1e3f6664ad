package com.selvomex.readyapp.linkformatting;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.radiosurvey.RadioProtocol;

/**
 * Texts for the radio survey result: the endpoint quality indicator (EQI) and the collector links.
 */
public class LinkFormatter {

    /**
     * Same grading as the result icon: 2 fair, 3 poor, 4 bad, any other value good.
     */
    public static String getEqiDescription(int eqi) {
        switch (eqi) {
            case 4:
                return App.getInstance().getString(R.string.eqi_bad_description);
            case 3:
                return App.getInstance().getString(R.string.eqi_poor_description);
            case 2:
                return App.getInstance().getString(R.string.eqi_fair_description);
            default:
                return App.getInstance().getString(R.string.eqi_good_description);
        }
    }

    /**
     * The radio protocol name, or the plain number when no protocol has that value.
     */
    public static String formatSystemIdentifier(int systemIdentifier) {
        RadioProtocol protocol = RadioProtocol.fromValue(systemIdentifier);
        return protocol != null ? protocol.name() : String.valueOf(systemIdentifier);
    }

    /**
     * -1 means the collector reported no link quality.
     */
    public static String formatLqi(int lqi) {
        return lqi == -1 ? "-" : String.valueOf(lqi);
    }
}
