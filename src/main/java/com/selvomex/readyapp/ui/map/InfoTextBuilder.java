/*
 * Builds the plain text shown for a meter on the map: a multi-line description from address
 * fields, meter type and comment, and an optional block that lists info codes. Both localized
 * labels are read once from the application instance in the constructor, so a builder keeps the
 * strings it loaded even if the locale changes later.
 */
package com.selvomex.readyapp.ui.map;

import android.content.Context;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.util.TextUtils2;

import app.meter.alarm.InfoCodeEntry;

import java.util.List;

public class InfoTextBuilder {
    private String note;
    private String infoCodesLabel;

    public InfoTextBuilder() {
        Context context = App.getInstance();
        note = context.getString(R.string.note);
        infoCodesLabel = context.getString(R.string.infocodes);
    }

    /**
     * Null or blank fields are skipped together with their separator. Address and suffix each end their
     * own line. State, postal code and city share one space-separated line, so a trailing space
     * stays when the city is blank.
     */
    public String buildDescription(String address, String addressSuffix, String stateAbbreviation, String postalCode,
                               String city, String meterType, String comment) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils2.isNullOrBlank(address)) {
            sb.append(address);
            sb.append("\n");
        }
        if (!TextUtils2.isNullOrBlank(addressSuffix)) {
            sb.append(addressSuffix);
            sb.append("\n");
        }
        if (!TextUtils2.isNullOrBlank(stateAbbreviation)) {
            sb.append(stateAbbreviation);
            sb.append(" ");
        }
        if (!TextUtils2.isNullOrBlank(postalCode)) {
            sb.append(postalCode);
            sb.append(" ");
        }
        if (!TextUtils2.isNullOrBlank(city)) {
            sb.append(city);
        }
        // The meter type starts a new line after the state, postal code and city line. The comment
        // follows a blank line and is prefixed with the localized note label.
        if (!TextUtils2.isNullOrBlank(meterType)) {
            sb.append("\n");
            sb.append(meterType);
        }
        if (!TextUtils2.isNullOrBlank(comment)) {
            sb.append("\n\n");
            sb.append(note);
            sb.append(": ");
            sb.append(comment);
        }
        return sb.toString();
    }

    public String buildInfoCodesText(List<InfoCodeEntry> infoValues) {
        // A null list throws. An empty list or a missing label returns null rather than an empty
        // string, so callers must handle null.
        if (infoValues == null) {
            throw new IllegalArgumentException("List<InfoValue> was null");
        }

        StringBuilder sb = new StringBuilder();
        if (infoCodesLabel != null && infoValues != null && !infoValues.isEmpty()) {
            sb.append("\n\n");
            sb.append(infoCodesLabel);
            sb.append(": ");
            String descriptions = TextUtils2.joinFlagDescriptions(infoValues);
            // The joined descriptions are split on every comma, and each part is trimmed and put
            // on its own line indented by one space. For example, "A, B" gives "\n\nLabel: \n A\n
            // B", with a space left after the colon.
            String[] alarmsText = descriptions.split(",");

            for (String alarmText: alarmsText) {
                sb.append("\n ");
                sb.append(alarmText.trim());
            }

            return sb.toString();
        } else {
            return null;
        }
    }
}
