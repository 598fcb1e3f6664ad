package com.selvomex.readyapp.notice.provider;

import com.selvomex.readyapp.bulletin.Bulletin;

import java.util.List;

/**
 * Implement BulletinSource in order to make the app display a message.
 */
public interface BulletinSource {

    /**
     * Returns the messages to add to the list of messages that gets displayed.
     */
    List<Bulletin> getBulletins();
}
