/*
 * Checks the plain remote path: a push delivered through PushHost reaches MessageService, which
 * posts a notification under the JSON's "tag" whose custom content view shows the JSON title and
 * body in its title and content text views.
 */
package com.raldadex.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Notification;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest
{
    @Test
    public void remotePushIsPostedUnderItsTagWithTitleAndBody()
    {
        Notification notification = PushHost.push("news", "message", "{\"tag\":\"news\",\"title\":\"Hello\",\"body\":\"World\"}");

        assertNotNull(notification);
        View view = PushHost.view(notification.contentView);
        assertEquals("Hello", PushHost.text(view, R.id.pe_tv_title).getText().toString());
        assertEquals("World", PushHost.text(view, R.id.pe_tv_content).getText().toString());
    }
}
