/*
 * Checks saving a single-player seance to the app's savedMessages file and managing saved seances
 * from the files screen. It reads the file and the clipboard directly to see what was stored. Each
 * test starts its own activity with nothing saved yet, and the helpers find the file, fill in and
 * confirm the save window, and fetch rows of the saved list.
 */
package com.galvera.spiritchat;

import static com.galvera.spiritchat.SinglePlayerTest.back;
import static com.galvera.spiritchat.SinglePlayerTest.say;
import static com.galvera.spiritchat.SinglePlayerTest.start;
import static com.galvera.spiritchat.SinglePlayerTest.text;
import static com.galvera.spiritchat.SinglePlayerTest.type;
import static com.galvera.spiritchat.SinglePlayerTest.visibility;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Jobs 10 and 11: saving a conversation, then reading, copying and deleting it. */
@RunWith(RobolectricTestRunner.class)
public class SavedConversationsTest {
    MainActivity app;

    /**
     * One file in the app's files directory holds every saved conversation.
     */
    File saved() {
        return new File(app.getFilesDir(), "savedMessages");
    }

    /**
     * Opens the save window, types the name and confirms with the save button. An empty name
     * leaves the window open and shows an alert.
     */
    void saveAs(String name) {
        app.findViewById(R.id.button_save_init).performClick();
        type(app, R.id.save_name, name);
        app.findViewById(R.id.button_save_current).performClick();
    }

    /**
     * Rows are children of the files layout. As used below, child 0 opens the conversation, child
     * 1 deletes it, and child 2 of the first row shows when nothing is saved.
     */
    ViewGroup row(int i) {
        return (ViewGroup) ((ViewGroup) app.findViewById(R.id.files)).getChildAt(i);
    }

    @Test
    public void savingStoresTheSeanceUnderItsNameAndSavingAgainReplacesIt() throws Exception {
        app = start();
        app.findViewById(R.id.button_single_player).performClick();
        say(app, "is anyone here");
        saveAs("");
        assertEquals(View.VISIBLE, visibility(app, R.id.save_alert_message));
        assertEquals(View.VISIBLE, visibility(app, R.id.save_window));
        // The refused save writes nothing, so the file is never created.
        assertFalse(saved().exists());

        app.findViewById(R.id.button_cancel_save).performClick();
        assertEquals(View.GONE, visibility(app, R.id.save_window));
        say(app, "who are you");
        saveAs("first");
        assertEquals(View.GONE, visibility(app, R.id.save_window));
        String file = Files.readString(saved().toPath());
        // The stored entry starts with the name line, then a marker character, then the messages
        // separated by blank lines.
        assertTrue(file.contains("first\n\uff9dMe: is anyone here\n\nMe: who are you"));

        app.findViewById(R.id.button_save_init).performClick();
        CustomEditText saveName = app.findViewById(R.id.save_name);
        saveName.setText("second");
        // Pressing Send on the keyboard in the name field saves just as the save button does and
        // closes the window.
        saveName.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(View.GONE, visibility(app, R.id.save_window));
        file = Files.readString(saved().toPath());
        assertTrue(file.contains("second\n\uff9dMe: is anyone here"));
        // The same seance saved again under a new name replaces its earlier entry instead of
        // adding a second one.
        assertFalse(file.contains("first"));
    }

    @Test
    public void savedConversationsAreListedReadCopiedAndDeleted() throws Exception {
        app = start();
        app.findViewById(R.id.button_saved_conversations).performClick();
        assertEquals(View.VISIBLE, row(0).getChildAt(2).getVisibility());
        back(app);
        assertEquals(View.VISIBLE, visibility(app, R.id.screen_main));

        app.findViewById(R.id.button_single_player).performClick();
        say(app, "hello spirit");
        saveAs("evening");
        // Pressing single player again begins a new seance, so "night" becomes a separate entry
        // that holds only its own message.
        app.findViewById(R.id.button_single_player).performClick();
        say(app, "good bye");
        saveAs("night");
        back(app);
        app.findViewById(R.id.button_saved_conversations).performClick();
        assertEquals(2, ((ViewGroup) app.findViewById(R.id.files)).getChildCount());
        // Rows follow the order of saving, with "evening" first.
        assertTrue(((Button) row(0).getChildAt(0)).getText().toString().startsWith("evening"));

        row(0).getChildAt(0).performClick();
        assertEquals("Me: hello spirit", text(app, R.id.saved_text_view));
        app.findViewById(R.id.button_copy_text).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text puts a date in year-month-day form above the name and the messages.
        assertTrue(copied.matches("\\d{4}-\\d\\d-\\d\\d\nevening\n\nMe: hello spirit"));
        app.findViewById(R.id.button_back_from_files).performClick();
        assertEquals(View.VISIBLE, visibility(app, R.id.scroll_view_files));
        assertEquals(View.GONE, visibility(app, R.id.scroll_view_text));

        // Delete asks for confirmation first, and cancelling keeps both rows.
        row(0).getChildAt(1).performClick();
        assertEquals(View.VISIBLE, visibility(app, R.id.del_warning));
        app.findViewById(R.id.button_cancel_delete).performClick();
        assertEquals(View.GONE, visibility(app, R.id.del_warning));
        assertEquals(2, ((ViewGroup) app.findViewById(R.id.files)).getChildCount());

        row(0).getChildAt(1).performClick();
        app.findViewById(R.id.button_confirm_delete).performClick();
        assertEquals(1, ((ViewGroup) app.findViewById(R.id.files)).getChildCount());
        assertTrue(((Button) row(0).getChildAt(0)).getText().toString().startsWith("night"));
        row(0).getChildAt(1).performClick();
        app.findViewById(R.id.button_confirm_delete).performClick();
        // Deleting the last entry removes the file and shows the empty-list view again.
        assertEquals(View.VISIBLE, row(0).getChildAt(2).getVisibility());
        assertFalse(saved().exists());

        app.findViewById(R.id.button_back_from_files).performClick();
        assertEquals(View.VISIBLE, visibility(app, R.id.screen_main));
    }
}
