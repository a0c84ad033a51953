/*
 * Stand-in for the WMA (JSR 120) interface javax.wireless.messaging.Message, which no package
 * registry serves; only the members the game uses.
 */
package javax.wireless.messaging;

import java.util.Date;

public interface Message {
    String getAddress();

    void setAddress(String address);

    Date getTimestamp();
}
