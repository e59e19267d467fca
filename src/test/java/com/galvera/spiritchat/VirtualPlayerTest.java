/*
 * Checks the Spirit Bot player. While the user holds the planchette, the bot moves it on its own
 * thread. The test keeps sending still moves so the finger follows, waits up to 30 seconds for
 * letters or a message, then releases and checks that the planchette stops and the spelt text
 * becomes a Spirit message.
 */
package com.galvera.spiritchat;

import static com.galvera.spiritchat.SinglePlayerTest.idle;
import static com.galvera.spiritchat.SinglePlayerTest.messages;
import static com.galvera.spiritchat.SinglePlayerTest.start;
import static com.galvera.spiritchat.SinglePlayerTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: while the user holds the planchette, the Spirit Bot moves it to the letters it picks. */
@RunWith(RobolectricTestRunner.class)
public class VirtualPlayerTest {
    @Test
    public void theSpiritBotMovesThePlanchetteToItsLettersWhileItIsHeld() throws Exception {
        MainActivity app = start();
        app.findViewById(R.id.button_virtual_player).performClick();
        idle();
        assertEquals(app.getString(R.string.welcome_virtual), messages(app).get(0));
        TextView spiritText = app.findViewById(R.id.spiritText);
        touch(app, MotionEvent.ACTION_DOWN, 0, 0);
        long start = System.currentTimeMillis();
        // the user's finger follows the planchette until the bot has spelt something out
        while (spiritText.length() == 0 && messages(app).size() == 1 && System.currentTimeMillis() - start < 30000) {
            touch(app, MotionEvent.ACTION_MOVE, 0, 0);
            Thread.sleep(20);
        }
        // A nonzero value in either coordinate shows that the bot moved the planchette off 0, 0.
        assertNotEquals(0, app.position[0] | app.position[1]);
        touch(app, MotionEvent.ACTION_UP, 0, 0);
        Thread.sleep(1200); // a step the bot was choosing at the release still lands
        idle();
        // Takes a copy so that later moves cannot change the snapshot. Any difference half a
        // second later would mean the bot kept moving after the release.
        byte[] released = app.position.clone();
        Thread.sleep(500);
        idle();
        assertEquals(released[0], app.position[0]);
        assertEquals(released[1], app.position[1]);
        assertTrue(messages(app).get(1).startsWith("Spirit: "));
    }
}
