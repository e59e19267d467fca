/*
 * Drives several MainActivity instances in one Robolectric process against a real ChatServer on
 * the app's configured loopback port, so each test can play more than one player. Helpers borrowed
 * from SinglePlayerTest start activities, type, press buttons and read messages. The server
 * answers on its own threads, so enter, until and wait sleep for real and then drain the main
 * looper in small steps until the expected lines arrive. Any server a test starts is closed after
 * it, which frees the port for the next test.
 */
package com.galvera.spiritchat;

import static com.galvera.spiritchat.SinglePlayerTest.back;
import static com.galvera.spiritchat.SinglePlayerTest.idle;
import static com.galvera.spiritchat.SinglePlayerTest.messages;
import static com.galvera.spiritchat.SinglePlayerTest.say;
import static com.galvera.spiritchat.SinglePlayerTest.start;
import static com.galvera.spiritchat.SinglePlayerTest.text;
import static com.galvera.spiritchat.SinglePlayerTest.touch;
import static com.galvera.spiritchat.SinglePlayerTest.type;
import static com.galvera.spiritchat.SinglePlayerTest.visibility;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;

/** Jobs 5 to 9: rooms on the chat server stand-in, the seance between players, leaving, room links. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {
    /**
     * Stays null unless startServer runs. Tests that need no server, or bind their own socket,
     * leave it null, so stopServer skips it.
     */
    ChatServer server;

    void startServer() throws Exception {
        // Listens on the same port resource the app connects to. A second server on that port
        // would fail to bind, which is why stopServer closes it after every test.
        server = new ChatServer(RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.port));
    }

    /**
     * Runs even when a test fails, closing the listening socket and every player's socket so that
     * rooms do not carry over into the next test.
     */
    @After
    public void stopServer() throws Exception {
        if (server != null)
            server.close();
    }

    /** Opens the rooms screen with button (invite or random), names the user and room, then presses join. */
    static MainActivity enter(int button, String user, String room, int join) throws Exception {
        MainActivity app = start();
        app.findViewById(button).performClick();
        type(app, R.id.userNameRequest, user);
        type(app, R.id.roomNameRequest, room);
        app.findViewById(join).performClick();
        // The two messages are the welcome line and the table list that the server sends on a
        // join. The other way out covers a refused join, where multiplayer turns false and the
        // rooms screen stays up, so callers can assert either result.
        until(() -> !app.multiplayer || messages(app).size() >= 2);
        return app;
    }

    /**
     * The real sleep lets the server threads run, then idle delivers what they posted to the main
     * thread.
     */
    static void wait(MainActivity app, int millis) throws InterruptedException {
        Thread.sleep(millis);
        idle();
    }

    /** Lets the server's lines arrive until done, five seconds at most. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of 20 ms make the five-second limit, and the condition is checked before each
        // round. On timeout it returns silently and leaves the asserts that follow to fail.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Throws if no message has arrived yet, because index -1 is out of range.
     */
    static String last(MainActivity app) {
        List<String> messages = messages(app);
        return messages.get(messages.size() - 1);
    }

    /** The finger follows the planchette, which the server moves, across to x, then to y, then rests. */
    static void dragTo(MainActivity app, int x, int y) throws InterruptedException {
        // Each round nudges the finger 4 pixels toward the target on one axis and waits 30 ms. The
        // server moves the planchette at most two steps per tick, so position lags and is re-read
        // each round. Because dy is used only once dx is 0, x always settles first. 300 rounds cap
        // the loop at roughly nine seconds.
        for (int i = 0; i < 300 && (app.position[0] != x || app.position[1] != y); i++) {
            int dx = app.position[0] != x ? Integer.signum(x - app.position[0]) : 0;
            touch(app, MotionEvent.ACTION_MOVE, 4 * dx, dx != 0 ? 0 : 4 * Integer.signum(y - app.position[1]));
            wait(app, 30);
        }
        // Six still moves with pauses let the last server steps land, so position rests on the
        // target before callers assert.
        for (int i = 0; i < 6; i++) {
            touch(app, MotionEvent.ACTION_MOVE, 0, 0);
            wait(app, 30);
        }
    }

    @Test
    public void aPrivateRoomIsCreatedAndJoinedByNameOrRefused() throws Exception {
        startServer();
        MainActivity alice = start();
        alice.findViewById(R.id.button_invite_players).performClick();
        // Turning on the Spirit Bot before creating the room is what makes the table line below
        // end in "Spirit Bot: on".
        alice.findViewById(R.id.spiritBotButton).performClick();
        type(alice, R.id.userNameRequest, "Alice");
        type(alice, R.id.roomNameRequest, "Dark Room");
        alice.findViewById(R.id.button_request_room).performClick();
        // Alice creates the room with no helper, so this waits by hand for her welcome and table
        // lines.
        until(() -> messages(alice).size() >= 2);
        assertEquals(View.VISIBLE, visibility(alice, R.id.screen_game));
        assertEquals(List.of("Welcome to Dark Room, Alice.", "At the table: Alice. Spirit Bot: on."), messages(alice));

        MainActivity bob = enter(R.id.button_invite_players, "Bob", "Dark Room", R.id.button_join_room);
        assertEquals(View.VISIBLE, visibility(bob, R.id.screen_game));
        assertEquals("At the table: Alice, Bob. Spirit Bot: on.", messages(bob).get(1));
        // Bob's arrival reaches Alice as a third line, which the server sends only to players
        // already seated.
        until(() -> messages(alice).size() >= 3);
        assertEquals("Bob joined the seance.", messages(alice).get(2));

        // button_request_room creates a room, so the server refuses a name already in use, and
        // Carol stays on the rooms screen with the server's error text shown.
        MainActivity carol = enter(R.id.button_invite_players, "Carol", "Dark Room", R.id.button_request_room);
        assertEquals(View.VISIBLE, visibility(carol, R.id.screen_rooms));
        assertEquals("A room named Dark Room already exists.", text(carol, R.id.serverError));
        assertEquals(View.VISIBLE, visibility(carol, R.id.serverError));
        type(carol, R.id.roomNameRequest, "Nowhere");
        // A join of a name nobody created is refused with a different error.
        carol.findViewById(R.id.button_join_room).performClick();
        assertEquals(View.VISIBLE, visibility(carol, R.id.screen_rooms));
        assertEquals("There is no room named Nowhere.", text(carol, R.id.serverError));
    }

    @Test
    public void withNoServerTheRoomsScreenShowsTheNetworkError() throws Exception {
        // No server was started, so the connection fails and enter's until ends as soon as
        // multiplayer is false.
        MainActivity app = enter(R.id.button_invite_players, "Alice", "Dark Room", R.id.button_request_room);
        assertEquals(View.VISIBLE, visibility(app, R.id.screen_rooms));
        assertEquals(app.getString(R.string.network_error), text(app, R.id.serverError));
        assertEquals(View.VISIBLE, visibility(app, R.id.serverError));
    }

    @Test
    public void aRandomRoomPutsPlayersTogether() throws Exception {
        startServer();
        // The room name is left empty and the random button hides its field, shown at 178. Both
        // players go to the first open room, which is numbered 1 because it is the first public
        // room this server made.
        MainActivity alice = enter(R.id.button_random_room, "Alice", "", R.id.button_join_room);
        MainActivity bob = enter(R.id.button_random_room, "Bob", "", R.id.button_join_room);
        assertEquals(View.GONE, visibility(bob, R.id.roomNameContainer));
        assertEquals(View.VISIBLE, visibility(alice, R.id.screen_game));
        assertEquals("Welcome to Public Room 1, Bob.", messages(bob).get(0));
        assertEquals("At the table: Alice, Bob. Spirit Bot: off.", messages(bob).get(1));
    }

    @Test
    public void chatAndThePlanchettePassBetweenThePlayers() throws Exception {
        startServer();
        MainActivity alice = enter(R.id.button_invite_players, "Alice", "Dark Room", R.id.button_request_room);
        MainActivity bob = enter(R.id.button_invite_players, "Bob", "Dark Room", R.id.button_join_room);
        // Alice's own line appears locally with "Me" at index 3, after her welcome, table and
        // Bob's join lines. Bob gets it from the server with her name instead, at index 2.
        say(alice, "is anyone here");
        until(() -> messages(bob).size() >= 3);
        assertEquals("Me: is anyone here", messages(alice).get(3));
        assertEquals("Alice: is anyone here", messages(bob).get(2));

        // The press lands on the planchette. The first drag goes across to x -103, and the second
        // goes down onto A.
        touch(alice, MotionEvent.ACTION_DOWN, 0, 0);
        dragTo(alice, -103, 0);
        dragTo(alice, -103, 9); // A
        // Both apps take the position from the server's broadcast, so the two planchette views
        // line up to within 0.1 pixel.
        assertEquals(alice.position[0], bob.position[0]);
        assertEquals(alice.position[1], bob.position[1]);
        assertEquals(alice.findViewById(R.id.pointer).getX(), bob.findViewById(R.id.pointer).getX(), 0.1);
        assertEquals("A", text(bob, R.id.spiritText).trim());
        // After the release, both apps turn the spelt letters into a "Spirit: A" line and clear
        // spiritText.
        touch(alice, MotionEvent.ACTION_UP, 0, 0);
        until(() -> last(alice).startsWith("Spirit") && last(bob).startsWith("Spirit"));
        assertEquals("Spirit: A", last(alice));
        assertEquals("Spirit: A", last(bob));
        assertEquals("", text(bob, R.id.spiritText));
    }

    @Test
    public void backLeadsToTheConnectedScreenWhereThePlayerCanReturnInviteOrLeave() throws Exception {
        startServer();
        // Registers a fake SMS app so that Robolectric's package manager can resolve the sendto
        // intent that the invite button starts.
        ResolveInfo sms = new ResolveInfo();
        sms.activityInfo = new ActivityInfo();
        sms.activityInfo.packageName = "sms.app";
        sms.activityInfo.name = "Sms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:")), sms);
        MainActivity alice = enter(R.id.button_invite_players, "Alice", "Dark Room", R.id.button_request_room);
        MainActivity bob = enter(R.id.button_invite_players, "Bob", "Dark Room", R.id.button_join_room);

        // The first back from the game shows the connected screen while the player stays in the
        // room. A second back shows the warning about leaving.
        back(alice);
        assertEquals(View.VISIBLE, visibility(alice, R.id.screen_main_connected));
        back(alice);
        assertEquals(View.VISIBLE, visibility(alice, R.id.leaving_seance_warning));
        alice.findViewById(R.id.button_back_to_seance).performClick();
        assertEquals(View.VISIBLE, visibility(alice, R.id.screen_game));
        back(alice);
        alice.findViewById(R.id.button_send_invite).performClick();
        Intent invite = shadowOf(alice).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, invite.getAction());
        // The invite text ends in the web address plus the room name, with its space turned into
        // an underscore.
        assertTrue(invite.getStringExtra("sms_body").endsWith(alice.getString(R.string.web_address) + "Dark_Room"));

        alice.findViewById(R.id.button_leave_seance).performClick();
        // Bob learns of the departure from the server's "left" line, which is sent once Alice's
        // connection ends.
        until(() -> !alice.multiplayer && last(bob).contains("left"));
        assertFalse(alice.multiplayer);
        assertEquals("Alice left the seance.", last(bob));
    }

    @Test
    public void aRoomLinkFillsTheRoomNameOnTheRoomsScreen() throws Exception {
        // Builds a link of the same form the invite sends: the web address plus the room name with
        // underscores.
        String link = RuntimeEnvironment.getApplication().getString(R.string.web_address) + "Dark_Room";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Checks that the manifest routes such links to MainActivity, and not only that the
        // activity copes with them once started.
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(MainActivity.class.getName(), handler.activityInfo.name);

        // Starting with the link opens the rooms screen and fills in the name with the underscore
        // turned back into a space.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, view).setup();
        MainActivity app = controller.get();
        assertEquals(View.VISIBLE, visibility(app, R.id.screen_rooms));
        assertEquals("Dark Room", text(app, R.id.roomNameRequest));

        back(app);
        // newIntent covers a link that arrives while the activity is already running. Pressing
        // back first means the return to the rooms screen comes from the new link.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link.replace("Dark", "Quiet"))));
        assertEquals(View.VISIBLE, visibility(app, R.id.screen_rooms));
        assertEquals("Quiet Room", text(app, R.id.roomNameRequest));

        // Started only now, because only the room request below needs it.
        startServer();
        type(app, R.id.userNameRequest, "Alice");
        app.findViewById(R.id.button_request_room).performClick();
        until(() -> messages(app).size() >= 2);
        controller.pause().stop().restart().resume(); // back from another app: the link is not followed again
        idle();
        // The connected screen, not the rooms screen, shows after the resume, and the player is
        // still in Quiet Room.
        assertEquals(View.VISIBLE, visibility(app, R.id.screen_main_connected));
        assertEquals("Welcome to Quiet Room, Alice.", messages(app).get(0));
        assertTrue(app.multiplayer);
    }

    @Test
    public void leavingDoesNotWaitForAServerThatHasGoneQuiet() throws Exception {
        // Binds the app's port itself, on loopback like ChatServer, so that no ChatServer is
        // involved. The try block closes the socket at the end.
        try (ServerSocket quiet = new ServerSocket(RuntimeEnvironment.getApplication().getResources()
                .getInteger(R.integer.port), 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket player = quiet.accept()) {
                    // Sends the same greeting, room name, connected line and two message lines
                    // that ChatServer sends on a join, so the app believes it has joined. It then
                    // stays silent but keeps the connection open for three seconds.
                    player.getOutputStream().write("Hello!\nMRoom\nconnected\nMWelcome\nMHello\n".getBytes());
                    Thread.sleep(3000); // says nothing more, then hangs up
                } catch (Exception e) {
                    // the test is over
                }
            }).start();
            // enter waits until the two message lines show in the app.
            MainActivity app = enter(R.id.button_random_room, "Alice", "", R.id.button_join_room);
            back(app);
            long start = System.currentTimeMillis();
            app.findViewById(R.id.button_leave_seance).performClick();
            // Leaving must return within a second even though the server neither answers nor hangs
            // up in that time.
            assertTrue(System.currentTimeMillis() - start < 1000);
        }
    }
}
