/*
 * Supplies one bulletin with the id "apk.android_5_minimum_supported_version", showing the warning
 * title and its text. It carries a display condition with SDK limit 21 that recurs every 30 days.
 */
package com.selvomex.readyapp.notice.provider;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.bulletin.Bulletin;
import com.selvomex.readyapp.bulletin.BulletinBuilder;
import com.selvomex.readyapp.bulletin.DisplayConditionBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AndroidMinimumVersionBulletin implements BulletinSource {

    /**
     * Protected so subclasses can change the namespace; for example, key "x" becomes "apk.x".
     */
    protected String prefixKey(String key) {
        return "apk." + key;
    }

    @Override
    public List<Bulletin> getBulletins() {

        BulletinBuilder builder = new BulletinBuilder();

        builder.setId(prefixKey("android_5_minimum_supported_version"));
        builder.setTitleResId(R.string.warning);
        builder.setTextResId(R.string.bulletin_text_android_5_minimum_supported_version);

        DisplayConditionBuilder displayConditionBuilder = new DisplayConditionBuilder();
        displayConditionBuilder.setSdkLimit(21);
        displayConditionBuilder.setRecurrence(30, TimeUnit.DAYS);

        builder.setDisplayCondition(displayConditionBuilder.build());

        Bulletin bulletin = builder.build();

        // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList(bulletin);
    }
}
