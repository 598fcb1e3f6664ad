/*
 * Single no-argument callback asking an implementer to refresh itself.
 */
package com.selvomex.readyapp.util;

public interface Refreshable {
    void refresh();
}
