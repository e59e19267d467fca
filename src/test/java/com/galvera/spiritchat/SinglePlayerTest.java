/*
 * Covers the app alone on one device: the start screen, the word lists for each locale, dragging
 * the planchette over the board, typed messages, the back key and the music buttons. Its static
 * helpers are imported by the other test classes. They start MainActivity, send touches to
 * wherever the planchette is, read the message list and text fields, and advance the main looper a
 * little after each action so that posted work runs.
 */
package com.galvera.spiritchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 1, 2, 4, 12 and 13: start, single-player seance, typing a message, music links, the back key. */
@RunWith(RobolectricTestRunner.class)
public class SinglePlayerTest {
    MainActivity app;

    static void idle() {
        // Advances the paused main looper by 20 ms and runs whatever falls due in that time,
        // including work posted from other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static MainActivity start() throws InterruptedException {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(300); // the Spirit Bot thread loads its word list
        return app;
    }

    /**
     * Touches at the planchette's horizontal centre and 60% of the way down its height, offset by
     * dx and dy, so each call acts on the planchette's current place. The event is dispatched
     * through the decor view so that the normal touch routing handles it.
     */
    static void touch(MainActivity app, int action, float dx, float dy) {
        View pointer = app.findViewById(R.id.pointer);
        long now = SystemClock.uptimeMillis();
        app.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                pointer.getX() + pointer.getWidth() * 0.5f + dx, pointer.getY() + pointer.getHeight() * 0.6f + dy, 0));
        idle();
    }

    /** Drags the planchette one step at a time, first across to x, then up or down to y. */
    static void dragTo(MainActivity app, int x, int y) {
        // Moves in 4-pixel touches on one axis at a time, first x and then y. 256 moves per axis
        // stop the loop if the position never matches.
        for (int i = 0; i < 256 && app.position[0] != x; i++)
            touch(app, MotionEvent.ACTION_MOVE, 4 * Integer.signum(x - app.position[0]), 0);
        for (int i = 0; i < 256 && app.position[1] != y; i++)
            touch(app, MotionEvent.ACTION_MOVE, 0, 4 * Integer.signum(y - app.position[1]));
        // Six still moves let the planchette settle on the target before the caller reads it.
        for (int i = 0; i < 6; i++)
            touch(app, MotionEvent.ACTION_MOVE, 0, 0);
    }

    /**
     * Returns each message view's trimmed text in screen order. Every child of messages must be a
     * TextView.
     */
    static List<String> messages(MainActivity app) {
        ViewGroup messages = app.findViewById(R.id.messages);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < messages.getChildCount(); i++)
            texts.add(((TextView) messages.getChildAt(i)).getText().toString().trim());
        return texts;
    }

    static void type(MainActivity app, int id, String text) {
        ((TextView) app.findViewById(id)).setText(text);
    }

    static String text(MainActivity app, int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    static int visibility(MainActivity app, int id) {
        return app.findViewById(id).getVisibility();
    }

    /** Types text into toSend and presses the keyboard's Send action. */
    static void say(MainActivity app, String text) {
        type(app, R.id.toSend, text);
        CustomEditText toSend = app.findViewById(R.id.toSend);
        toSend.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    static void back(MainActivity app) {
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /**
     * Starts a fresh activity and has its bot break a run of letters into words in place. Used
     * with locale qualifiers to show which word list was loaded.
     */
    String split(String text) throws InterruptedException {
        StringBuffer buffer = new StringBuffer(text);
        start().bot.findBestSentence(buffer);
        return buffer.toString().trim();
    }

    @Test
    public void startsOnTheMainScreenWithTheAdPlaceholderAndEnglishWords() throws Exception {
        app = start();
        // Only the main screen starts visible, and every other id in SCREENS is GONE.
        for (int id : MainActivity.SCREENS)
            assertEquals(id == R.id.screen_main ? View.VISIBLE : View.GONE, visibility(app, id));
        assertEquals("Ad", text(app, R.id.adView));
        StringBuffer words = new StringBuffer("hellospirit");
        // findBestSentence inserts spaces between known words in the buffer itself, and trim drops
        // any space at either end.
        app.bot.findBestSentence(words);
        assertEquals("hello spirit", words.toString().trim());
    }

    @Test
    @Config(qualifiers = "es")
    public void loadsSpanishWords() throws Exception {
        assertEquals("hola mundo", split("holamundo"));
    }

    @Test
    @Config(qualifiers = "fr")
    public void loadsFrenchWords() throws Exception {
        assertEquals("bonjour ami", split("bonjourami"));
    }

    @Test
    @Config(qualifiers = "pt")
    public void loadsPortugueseWords() throws Exception {
        assertEquals("olá mundo", split("olámundo"));
    }

    @Test
    public void singlePlayerReadsLettersIntoWordsAndTheBoardsWords() throws Exception {
        app = start();
        app.findViewById(R.id.button_single_player).performClick();
        idle();
        assertEquals(View.VISIBLE, visibility(app, R.id.screen_game));
        assertEquals(List.of(app.getString(R.string.welcome_single)), messages(app));

        // After the press, the drags go across to x -107 and down to y 38 onto N, then across to
        // -89 on the same row onto O. The letters build up in spiritText until the release.
        touch(app, MotionEvent.ACTION_DOWN, 0, 0);
        dragTo(app, -107, 0);
        dragTo(app, -107, 38); // n
        dragTo(app, -89, 38); // o
        assertEquals("NO", text(app, R.id.spiritText).trim());
        touch(app, MotionEvent.ACTION_UP, 0, 0);
        // The release turns NO into message 1, after the welcome line, and clears spiritText.
        assertEquals("Spirit: NO", messages(app).get(1));
        assertEquals("", text(app, R.id.spiritText));

        // In one hold the planchette can visit several board marks, and each one becomes its own
        // Spirit message after the release, in the order visited.
        touch(app, MotionEvent.ACTION_DOWN, 0, 0);
        dragTo(app, -78, 0);
        dragTo(app, -78, -17); // YES
        dragTo(app, -78, 0);
        dragTo(app, 81, -17); // NO
        dragTo(app, 81, 0);
        dragTo(app, 69, 64); // 0, the last of the digit row
        dragTo(app, 69, 87);
        dragTo(app, 2, 87); // GOOD BYE
        touch(app, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(List.of("Spirit: YES", "Spirit: NO", "Spirit: 0", "Spirit: GOOD BYE"),
                messages(app).subList(2, messages(app).size()));
    }

    @Test
    public void sendingATypedMessageShowsItAndAnEmptyOneDoesNothing() throws Exception {
        app = start();
        app.findViewById(R.id.button_single_player).performClick();
        say(app, "are you there");
        // Sending clears the field, and the empty send that follows adds no message.
        assertEquals("", text(app, R.id.toSend));
        say(app, "");
        assertEquals(List.of(app.getString(R.string.welcome_single), "Me: are you there"), messages(app));
    }

    @Test
    public void backKeyClosesPopUpsThenLeavesTheScreen() throws Exception {
        app = start();
        app.findViewById(R.id.button_single_player).performClick();
        app.findViewById(R.id.button_save_init).performClick();
        back(app);
        assertEquals(View.GONE, visibility(app, R.id.save_window));
        assertEquals(View.VISIBLE, visibility(app, R.id.screen_game));
        back(app);
        assertEquals(View.VISIBLE, visibility(app, R.id.screen_main));
        app.findViewById(R.id.button_invite_players).performClick();
        back(app);
        assertEquals(View.VISIBLE, visibility(app, R.id.screen_main));

        // Clears every system UI flag, then checks that a pre-IME back key on the message field
        // sets the fullscreen flag again.
        View decor = app.getWindow().getDecorView();
        decor.setSystemUiVisibility(0);
        CustomEditText toSend = app.findViewById(R.id.toSend);
        toSend.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test
    public void musicButtonsOpenTheirLinks() throws Exception {
        app = start();
        // Each music button starts a VIEW intent, which Robolectric records instead of opening
        // anything.
        app.findViewById(R.id.button_spotify).performClick();
        Intent spotify = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, spotify.getAction());
        assertEquals("open.spotify.com", spotify.getData().getHost());
        app.findViewById(R.id.button_music_links).performClick();
        assertEquals("https://artist-site.example", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
