/*
 * Runs the app's one screen: a spirit board whose pointer the user drags, a chat log, room setup
 * for multiplayer sessions through a chat server, and a list of saved conversations. Touches
 * become pointer moves in one of two ways. In single player they are one-step moves. In
 * multiplayer they are absolute coordinates sent to the server, which answers through
 * positionReceived. Both paths end in movePointer and checkBoard, which read the letters the
 * pointer rests on into spiritMessage. SpiritBot and SpiritChatListener are both handed this
 * activity and call back into it, sharing position, spiritMessage, multiplayer and the error
 * fields. switchToScreen swaps the visible screens, and saved conversations live in one
 * app-private file that is rewritten whole on every delete.
 */
package com.galvera.spiritchat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registered as the click listener for every id in CLICKABLES; onClick dispatches on the view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created and started once in onCreate and ended with over() in onDestroy. onClick sets its
     * movement flag for each mode, and that flag gates play, pause and sentence completion in this
     * class.
     */
    SpiritBot bot;
    /**
     * Display size in pixels, read once in onCreate; every mapping between position units and
     * screen pixels uses these two values.
     */
    private int width;
    private int height;
    /**
     * Hash of the time a session started, set in onClick. It is written into each save name so
     * that a second save in the same session can replace the first.
     */
    private int sessionHash;
    /**
     * Last touch point in view coordinates. positionReceived and botSentDesired also read it to
     * test whether the finger still covers the pointer.
     */
    private float currentX;
    private float currentY;
    /**
     * True while a touch holds the pointer. The first on-pointer move starts the bot, and the
     * first later off-pointer move or release stops it.
     */
    boolean inSeance = false;
    /**
     * Offset of the grab point from the pointer's top-left corner, set on ACTION_DOWN; it stays 0
     * when the touch began off the pointer.
     */
    private float currentCenterX = 0;
    private float currentCenterY = 0;
    private int pointerHeight;
    private int pointerWidth;
    /**
     * Last screen passed to switchToScreen, used as the Back target when leaving the saved
     * conversations screen.
     */
    private int fromWhere;
    private Locale locale;
    private int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
    private View decorView;
    /**
     * Time of the last bot step. Starting it 300 ms in the past lets the very first touch move
     * pass the 20 ms check in onTouchEvent at once.
     */
    private long lastBotCall = System.currentTimeMillis() - 300;
    private Uri uri;
    private Intent intentMusic;
    /**
     * Pointer position as signed x and y bytes, -128 to 127 per axis, with 0,0 at the screen
     * center; movePointer turns it into pixels.
     */
    byte[] position;
    /**
     * Maps a pair of -1/0/1 step signs to a direction code from 0 to 8, where 0 is no movement.
     */
    Map<Coordinate, Character> positionKey;
    private CustomEditText toSend;
    private ViewGroup messages;
    private ViewGroup files;
    private ImageView pointer;
    private NestedScrollView scroll;
    private CustomEditText roomNameRequest;
    private CustomEditText userNameRequest;
    private SpiritChatListener server;
    private ToggleButton spiritBotButton;
    /**
     * True when some installed activity can take the SMS invite built in connectServer;
     * button_send_invite does nothing otherwise.
     */
    private boolean isSendIntentSafe;
    private Intent sendIntent;
    private TextView serverError;
    /**
     * Empty means no error. A value whose first char is 0 is not an error: the rest names another
     * host for connectServer to try.
     */
    private String serverErrorMessage;
    /**
     * connectServer spins on this flag while waiting for setNetworkError(false); volatile makes a
     * write from another thread visible to that loop.
     */
    private volatile boolean networkError;
    private LinearLayout confirmDeleteWindow, saveWindow, popupMask;
    private LinearLayout roomNameLayout;
    private TextView saveAlert;
    private TextView publicRoomDescript, privateRoomDescript, onlyForNew;
    private Button fileCopyButton;
    private Button createRoom;
    private NestedScrollView fileScroll, textScroll;
    private TextView viewSavedText, clickToLeave;
    private CustomEditText saveName;
    /**
     * Saved conversations keyed by stamped name, kept in file order; every getSaved call replaces
     * it with a fresh map.
     */
    private LinkedHashMap<String, String> conversationMap;
    /**
     * Key of the saved conversation last opened or marked for deletion; the copy and
     * confirm-delete buttons read it.
     */
    private String convToUse;
    /**
     * True in the virtual player mode, where it makes broadcastPosition(char, char) ignore the
     * user's own touch moves.
     */
    private boolean localBotOn;
    /**
     * Set when a room link arrives, so the same onResume pass closes any open session and opens
     * the rooms screen.
     */
    private boolean roomSent;
    private ConsentInformation consentInformation;
    /**
     * Number of successive checkBoard calls that found lastSeenOver still under the pointer.
     */
    private int count;
    private char lastSeenOver;
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    boolean multiplayer;
    /**
     * Allows only one position to be in flight. broadcastPosition() clears it after sending, and
     * positionReceived sets it again.
     */
    private boolean heardFromServer = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are looked up before getSaved and the listeners run. The display is measured
        // before the pointer is sized and placed. decorView is only assigned near the end, so
        // nothing earlier in this method may use it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Asks for the current ad consent status and shows a form if one is required. Ads start
        // once canRequestAds allows, either in the callback or in the check below.
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, loadAndShowError -> {
                            if (loadAndShowError != null) {
                                // Consent gathering failed.
                                Log.w(TAG,
                                        String.format("%s: %s",
                                                loadAndShowError.getErrorCode(),
                                                loadAndShowError.getMessage()));
                            }

                            // Consent has been gathered.
                            if (consentInformation.canRequestAds()) {
                                initializeMobileAdsSdk();
                            }
                        }
                ),
                requestConsentError -> {
                    // Consent gathering failed.
                    Log.w(TAG, String.format("%s: %s",
                            requestConsentError.getErrorCode(),
                            requestConsentError.getMessage()));
                });

        // Check if you can initialize the Google Mobile Ads SDK in parallel
        // while checking for new consent information. Consent obtained in
        // the previous session can be used to request ads.
        if (consentInformation.canRequestAds()) {
            // Consent from an earlier run may already allow ads. The AtomicBoolean in
            // initializeMobileAdsSdk keeps this call and the callback from both initializing.
            initializeMobileAdsSdk();
        }


        // The first system locale sets three things: the bot language, the language code sent to
        // the server, and the save date format.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        else {
            legacySetLocale();
        }

        // The pointer starts at 0,0, the center of the board.
        position = new byte[2];
        position[0] = 0;
        position[1] = 0;

        //Directions the pointer can move in on the Spirit Board.
        positionKey = new HashMap<>();
        // Coordinate fields are chars, so (char) -1 is stored as 65535; a lookup still matches as
        // long as it builds its key with the same casts.
        positionKey.put(new Coordinate((char) 0, (char) 0), (char) 0);
        positionKey.put(new Coordinate((char) -1, (char) 1), (char) 1);
        positionKey.put(new Coordinate((char) 0, (char) 1), (char) 2);
        positionKey.put(new Coordinate((char) 1, (char) 1), (char) 3);
        positionKey.put(new Coordinate((char) 1, (char) 0), (char) 4);
        positionKey.put(new Coordinate((char) 1, (char) -1), (char) 5);
        positionKey.put(new Coordinate((char) 0, (char) -1), (char) 6);
        positionKey.put(new Coordinate((char) -1, (char) -1), (char) 7);
        positionKey.put(new Coordinate((char) -1, (char) 0), (char) 8);

        toSend = findViewById(R.id.toSend);
        messages = findViewById(R.id.messages);
        files = findViewById(R.id.files);

        scroll = findViewById(R.id.scrollView2);

        pointer = findViewById(R.id.pointer);

        roomNameRequest = findViewById(R.id.roomNameRequest);
        userNameRequest = findViewById(R.id.userNameRequest);

        serverError = findViewById(R.id.serverError);

        spiritText = findViewById(R.id.spiritText);
        spiritBotButton = findViewById(R.id.spiritBotButton);

        fileCopyButton = findViewById(R.id.button_copy_text);
        createRoom = findViewById(R.id.button_request_room);

        saveWindow = findViewById(R.id.save_window);
        saveAlert = findViewById(R.id.save_alert_message);
        privateRoomDescript = findViewById(R.id.join_description);
        publicRoomDescript = findViewById(R.id.join_description_random);
        onlyForNew = findViewById(R.id.onlyForNew);

        saveName = findViewById(R.id.save_name);
        toSend.app = roomNameRequest.app = userNameRequest.app = saveName.app = this;

        fileScroll = findViewById(R.id.scroll_view_files);
        textScroll = findViewById(R.id.scroll_view_text);
        viewSavedText = findViewById(R.id.saved_text_view);

        clickToLeave = findViewById(R.id.leaving_seance_warning);

        popupMask = findViewById(R.id.mask);

        roomNameLayout = findViewById(R.id.roomNameContainer);

        confirmDeleteWindow = findViewById(R.id.del_warning);
        confirmDeleteWindow.setVisibility(View.GONE);
        popupMask.setVisibility(View.GONE);

        saveWindow.setVisibility(View.GONE);

        // getSaved creates conversationMap before it reads anything, so a failed read leaves an
        // empty map rather than null.
        try {
            getSaved();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //banner ad
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;

        //calculation to make pointer a good size.
        pointerHeight = 4 * height / 22;
        pointerWidth = 648 * height / 22 / 190;

        //size and place pointer nicely
        ConstraintLayout.LayoutParams params1 = new ConstraintLayout.LayoutParams(pointerWidth, pointerHeight);
        pointer.setLayoutParams(params1);
        // Places the pointer near the middle before any position exists; starting a game centers
        // it properly through movePointer.
        pointer.setX(width / 2 + pointerWidth / 2);
        pointer.setY(height / 2 + pointerHeight / 2);

        //set layout parameters so that the info on the actions in the seance will show
        ConstraintLayout.LayoutParams scrollParams = (ConstraintLayout.LayoutParams) scroll.getLayoutParams();
        // The chat area gets 26% of the screen height less 50 dp. With height 1920 and density 3
        // that is 499 - 150 = 349 px.
        scrollParams.height = height * 26 / 100 - (int) (this.getResources().getDisplayMetrics().density * 50);
        scroll.setLayoutParams(scrollParams);

        // onCreate calls setOnClickListener on each findViewById result, so every id listed must
        // exist in the layout.
        for (int i : CLICKABLES) {
            findViewById(i).setOnClickListener(this);
        }

        // One listener serves both toSend and saveName. A send action while the save window is
        // open saves the conversation under the typed name; otherwise it sends the chat text.
        TextView.OnEditorActionListener sendAction = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (saveWindow.getVisibility() == View.VISIBLE) {
                        String toChange = saveName.getText().toString();
                        if (toChange.length() == 0) {
                            saveAlert.setVisibility(View.VISIBLE);
                        } else {
                            // The session hash and separator go in front of the typed name so
                            // saveCurrentConversation can spot an earlier save from this session.
                            String name = sessionHash + "\uff9e" + toChange;
                            saveCurrentConversation(name);
                            saveWindow.setVisibility(View.GONE);
                            popupMask.setVisibility(View.GONE);
                            hideKeyBoard();
                        }
                    } else {
                        sendMessage(toSend.getText().toString());
                    }
                }
                decorView.setSystemUiVisibility(uiOptions);
                // Returning false lets the default editor action handling run as well.
                return false;
            }
        };
        toSend.setOnEditorActionListener(sendAction);
        saveName.setOnEditorActionListener(sendAction);

        // The bot gets the locale's language code, so this must follow the locale lookup above.
        bot = new SpiritBot(this, locale.getLanguage());
        bot.start();

        decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiOptions);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

    }

    @Override
    public void onResume() {
        super.onResume();

        decorView.setSystemUiVisibility(uiOptions);

        Intent intent = getIntent();

        // A room link's path names the room, with underscores for spaces. For example, the path
        // /Dark_Room fills in Dark Room.
        Uri appLinkData = intent.getData();
        if (appLinkData != null && appLinkData.getPath() != null && appLinkData.getPath().length() > 1) {
            String suggestedRoom = appLinkData.getPath().substring(1);
            suggestedRoom = addSpaces(suggestedRoom);
            roomNameRequest.setText(suggestedRoom);
            roomSent = true;

        }
        // A room link always leads to the rooms screen. Any open connection is first sent x and
        // then closed. Without a link, the screen depends on whether a multiplayer session is
        // live.
        if (!multiplayer || roomSent) {
            if (roomSent) {
                if (server != null) {
                    serverErrorMessage = "";
                    server.sendMessage("x");
                    server.cancelConnection();
                }
                messages.removeAllViews();
                switchToScreen(R.id.screen_rooms);
                roomSent = false;
                // Focus goes to the user name field because the room name is already filled in.
                showKeyBoard(userNameRequest);
            } else {
                switchToScreen(R.id.screen_main);
            }

        } else {
            switchToScreen(R.id.screen_main_connected);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the new link visible to getIntent in onResume, which is called directly
        // here.
        setIntent(intent);
        onResume();
    }

    @Override
    public void onStop() {
        // The screen-on flag set during sessions is dropped while the app is not visible.
        stopKeepingScreenOn();
        //a room link is followed once, not again on each return to the app
        getIntent().setData(null);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Calls bot.over(). If a server link exists, it sends x, the same message
        // button_leave_seance sends, before closing the connection.
        bot.over();
        if (server != null) {
            server.sendMessage("x");
            server.cancelConnection();
        }

    }

    @Override
    public void onStart() {
        // Shows the main screen on every start; onResume runs after onStart and may switch to
        // another screen.
        switchToScreen(R.id.screen_main);
        super.onStart();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                decorView.setSystemUiVisibility(uiOptions);
                hideKeyBoard();
                currentX = event.getX();
                currentY = event.getY();
                // A grab counts only inside the board band, y 800 to 1700 on a 1920-px-high
                // screen. It must also land in the lower half of the pointer, between 16% and 84%
                // of its width. The offset then records where on the pointer the finger landed.
                if (currentY > height * 800 / 1920 && currentY < height * 1700 / 1920
                        && currentX > pointer.getX() + pointerWidth * 0.16 && currentY > pointer.getY() + pointerHeight * 0.5
                        && currentX < pointer.getX() + pointerWidth * 0.84 && currentY < pointer.getY() + pointerHeight) {
                    currentCenterX = currentX - pointer.getX();
                    currentCenterY = currentY - pointer.getY();
                } else {
                    // With the offset zeroed, the MOVE test below measures from the pointer's
                    // top-left corner instead of from a grab point.
                    currentCenterX = 0;
                    currentCenterY = 0;
                }
            // ACTION_DOWN has no break, so a touch-down is also handled as a first move.
            case MotionEvent.ACTION_MOVE:
                currentX = event.getX();
                currentY = event.getY();

                //Check for touch within pointer boundaries
                if (currentY > height * 800 / 1920 && currentY < height * 1700 / 1920
                        && Math.abs(currentX - pointer.getX() - currentCenterX) < pointerWidth * 0.5
                        && Math.abs(currentY - pointer.getY() - currentCenterY) < pointerHeight * 0.5) {
                    //Send position change to Spirit Bot every 20 ms
                    if (System.currentTimeMillis() - lastBotCall > 20) {
                        if (!multiplayer) {
                            // Single player moves one unit per axis toward the finger, with a dead
                            // zone of width/150 px. Example: width 1080 gives 7 px. A finger 20 px
                            // right of the grab point gives 20/7 = 2, signum 1, so one step right.
                            // An offset under 7 px gives 0.
                            broadcastPosition((char) Math.signum((int) (currentX - pointer.getX() - currentCenterX) / (width / 150)),
                                    (char) Math.signum((int) (currentY - pointer.getY() - currentCenterY) / (height / 150)));
                        } else {
                            // Multiplayer sends the absolute position instead, then sends no more
                            // until positionReceived reopens heardFromServer.
                            broadcastPosition();
                        }
                    }

                    //Start Spirit Bot moving
                    if (!inSeance) {
                        // bot.play only runs when the bot is moving the pointer, which onClick
                        // turns on for the virtual player mode.
                        if (!multiplayer && bot.movement) {
                            bot.play();
                        }
                        inSeance = true;
                    }
                }
                //if click is off pointer, stop movement
                else {
                    // Leaving the pointer ends the seance once. Multiplayer tells the server with
                    // the same message a release sends; single player pauses a moving bot.
                    scrollDown();
                    if (inSeance) {
                        if (multiplayer) {
                            server.sendMessage("\uff80");
                        } else {
                            if (bot.movement)
                                bot.pause();
                        }
                        inSeance = false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release does nothing while a popup mask is shown or when the touch never held
                // the pointer.
                if (popupMask.getVisibility() == View.VISIBLE || !inSeance) {
                    break;
                }
                //stop the board from moving when touch is released
                if (multiplayer) {
                    server.sendMessage("\uff80");
                } else {
                    // held=false makes checkBoard post any pending spirit text as a finished
                    // message.
                    checkBoard(false, position[0], position[1]);
                    bot.pause();
                }
                inSeance = false;
                //if touch is released, scroll to bottom of text messages
                scrollDown();

        }
        return super.onTouchEvent(event);
    }

    /**
     * Displays the location of the position variable on the on screen Spirit Board
     */
    void movePointer() {
        // The board is read first so the key under the new position is counted. Mapping example: x
        // 0 gives width/2 - pointerWidth/2, which centers the pointer; x -128 puts the pointer's
        // center on the left edge. Duration 0 makes the move immediate.
        checkBoard(true, position[0], position[1]);
        pointer.animate().x((float) width * (position[0] + 128) / 256 - pointerWidth / 2)
                .y((float) height * (position[1] + 128) / 256 - pointerHeight / 2).setDuration(0).start();
    }

    /**
     * Adds messages to connected chat layout on screen. Text is in a textView nested in
     * a NestedScrollView.
     *
     * @param toDisplay string to display on screen
     */
    public void messageReceived(String toDisplay) {
        // Inflated with attachToRoot false so the text can be set before addView attaches it.
        TextView view = (TextView) LayoutInflater.from(this)
                .inflate(R.layout.message, messages, false);
        view.setText(toDisplay);
        view.setTextSize(16);
        messages.addView(view);

        //when message is entered, scroll down to see it
        scrollDown();

    }

    /**
     * handles a new position received from the server and moves planchette on screen. Also
     * resets the planchette position to where the finger is if it has moved off target. Also
     * sends a message to the server confirming that a new position was received.
     * @param pos a string containing the new planchette position in coordinates of 128 ranging from positive
     *            to negative on the x and y axis.
     */
    public void positionReceived(String pos) {
        // Only three-char strings are accepted. The first char is a tag and is ignored. Chars 1
        // and 2 are cast to bytes, so a value sent as (char)(byte) comes back signed. Example:
        // -64, sent as char 0xFFC0, reads back as -64.
        if (pos != null && pos.length() == 3) {
            position[0] = (byte) pos.charAt(1);
            position[1] = (byte) pos.charAt(2);
            movePointer();

            if (multiplayer) {
                // Acknowledges the position and reopens heardFromServer so the next touch move may
                // send again.
                server.sendMessage("M" + "\uff80");
                heardFromServer = true;
                if(inSeance){
                    // If the pointer has moved out from under the finger, the server gets the same
                    // message as a touch release.
                    if(!(Math.abs(currentX - pointer.getX() - currentCenterX) < pointerWidth * 0.5) ||
                            !(Math.abs(currentY - pointer.getY() - currentCenterY) < pointerHeight * 0.5)){
                        server.sendMessage("\uff80");
                    }
                }
            }
        }
    }


    /**
     * adds the desired position from the Spirit Bot to the position and tells the
     * pointer where to move to
     *
     * @param newX desired new X position for pointer
     * @param newY desired new Y position for pointer
     */
    void botSentDesired(byte newX, byte newY) {
        // Bot steps apply only while the finger, per the last touch fields, still covers the
        // pointer, so the virtual player needs the pointer held.
        if (Math.abs(currentX - pointer.getX() - currentCenterX) < pointerWidth * 0.5 &&
                Math.abs(currentY - pointer.getY() - currentCenterY) < pointerHeight * 0.5) {
            // Already on target: the position stays, but the board is checked again so a resting
            // pointer can still read its letter.
            if (newX == position[0] && newY == position[1]) {
                checkBoard(true, newX, newY);
                return;
            }

            // Example: from 0,0 toward target 5,-30, |dx| 5 < 10, so x becomes 1 and y becomes -1.
            // Toward target 20,10, neither first test holds and |dy| is not under 10, so x moves
            // by 2 and y stays.
            if (Math.abs(newX - position[0]) < 10 || Math.abs(newY - position[1]) > 10) {
                position[0] += (byte) Math.signum(newX - position[0]);
                position[1] += (byte) Math.signum(newY - position[1]);
            } else if (Math.abs(newY - position[1]) < 10) {
                position[0] += (byte) Math.signum(newX - position[0]);
                if (newY < position[1]) {
                    position[1] += 1;
                } else {
                    position[1] -= 1;
                }
            } else {
                position[0] += 2 * (byte) Math.signum(newX - position[0]);
            }
            // Recording the bot step holds off the user's own moves for 20 ms in onTouchEvent.
            lastBotCall = System.currentTimeMillis();
            movePointer();
        }
    }

    /**
     * Shows the letter read by the planchette. If the Spirit Bot is not moving the
     * pointer, lets it turn the message read so far into its best sentence.
     *
     * @param lett the letter read by the planchette
     */
    public void spiritCharRecieved(String lett) {
        // checkBoard appends the letter to spiritMessage before calling here, so the buffer handed
        // to findBestSentence already holds it. spiritText is then replaced by whatever the buffer
        // holds afterwards.
        spiritText.append(lett);
        if (!bot.movement) {
            bot.findBestSentence(spiritMessage);
            spiritText.setText(spiritMessage);
        }
    }

    public void spiritMessageComplete() {
        // An empty buffer posts nothing but still clears the text; only single player resets the
        // bot target here.
        if (spiritMessage.length() > 0) {
            messageReceived("Spirit: " + spiritMessage);
        }
        if (!multiplayer) {
            bot.resetTarget();
        }
        spiritMessage.setLength(0);
        spiritText.setText("");
    }


    /**
     * Shows a message typed by the user and sends it to the server when in multiplayer.
     * Messages starting with the DEL character are not shown.
     *
     * @param message the message entered by a user of the app
     */
    void sendMessage(String message) {
        // Empty input returns at once, without clearing the field.
        if (message.length() == 0)
            return;
        if (message.charAt(0) != 127) {
            messageReceived("Me: " + message);
            scrollDown();
        }
        // Multiplayer messages go out with an M tag, the same tag positionReceived uses for its
        // acknowledgement.
        if (multiplayer) {
            server.sendMessage("M" + message);
        }
        toSend.getText().clear();
    }

    /**
     * changes the position variable to include a change in the x and y directions of
     * -1, 0 or 1, unless the local Spirit Bot is moving the pointer
     *
     * @param newX new change in x direction
     * @param newY new change in y direction
     */
    void broadcastPosition(char newX, char newY) {
        // Example: newX of (char) -1 is 65535; the compound += narrows back to byte, so the
        // position drops by one.
        if(!localBotOn) {
            position[0] += newX;
            position[1] += newY;
            movePointer();
        }
    }

    void broadcastPosition() {
        if(heardFromServer) {
            // The touch point minus the grab offset is the pointer's left edge the finger implies;
            // adding half its width gives its center. That center is scaled from pixels to
            // -128..127, the inverse of movePointer. Example: width 1080, currentX 300 and offset
            // equal to half the width give 300/1080*256 - 128 = -56.9, truncated to -56.
            char X = (char) (byte) (((currentX + (pointerWidth/2 - currentCenterX)) / width) * 256 - 128);
            char Y = (char) (byte) (((currentY + (pointerHeight/2 - currentCenterY)) / height) * 256 - 128);
            server.sendMessage("P" + X + Y);
            heardFromServer = false;
        }
    }

    void setServerErrorMessage(String message) {
        serverErrorMessage = message;
    }

    void setNetworkError(boolean ne) {
        // Clearing it ends the connect waits in connectServer early.
        networkError = ne;
    }

    void setMultiplayer(boolean value) {
        // connectServer waits for this to turn true and returns at once while it is true.
        multiplayer = value;
    }

    /**
     * Constructs a SpiritChatListener for the chat server and asks it for a room, trying again
     * once if the server points to another host. Waits for the connection to be established
     * before listening for messages from the server.
     * User messaging methods run on the Send and Listen threads, Spirit Bot on its own thread - all other
     * screen changing methods on the main (ui) thread.
     *
     * @param roomRequest room request code sent to the server ("N" to request a room, "O" to join one)
     * @return whether a room was joined
     */
    protected boolean connectServer(String roomRequest) {
        // Already in a session, so there is nothing to connect.
        if (multiplayer)
            return true;
        // Sent in place of a room name when the room name field is hidden, as in the random room
        // flow.
        String noRoomName = "\uff8f\uff8f\uff8f";
        String guessRoomName = noRoomName;

        long startConnectTime;
        long connectStartTime;

        String serverAddress = getString(R.string.server);
        // Two passes allow one redirect. A reply naming another host sets serverAddress, clears
        // the message and runs the loop again.
        for (int t = 0; t < 2; t++) {

            serverErrorMessage = "";

            Resources resources = getResources();

            //check if previous listener is active and kill it if so.
            if (server != null && server.isAlive())
                server.cancelConnection();
            // networkError starts true, and the wait below ends early only when it is cleared.
            // After 2 s the second port resource is tried the same way before giving up.
            networkError = true;
            server = new SpiritChatListener(serverAddress, resources.getInteger(R.integer.port), this);
            server.start();

            connectStartTime = System.currentTimeMillis();

            while ((System.currentTimeMillis() - connectStartTime < 2000) && networkError) ;
            if (networkError) {
                server.cancelConnection();
                networkError = true;
                server = new SpiritChatListener(serverAddress, resources.getInteger(R.integer.port1), this);
                server.start();

                connectStartTime = System.currentTimeMillis();

                while ((System.currentTimeMillis() - connectStartTime < 2000) && networkError) ;
            }
            if (networkError) {
                setServerErrorMessage(getString(R.string.network_error));
                serverError.setText(serverErrorMessage);
                return false;
            }


            // Both threads must exist. The spin then waits until the sender reports it is sending
            // or its thread ends.
            Thread listener = server.startListener();
            Thread sender = server.startSender();

            if (listener != null && sender != null) {
                while (sender.isAlive() && !server.getSendingStatus()) ;
            } else {
                setServerErrorMessage(getString(R.string.network_error));
                serverError.setText(serverErrorMessage);
                return false;
            }

            // The spirit flag is char 3 when the Spirit Bot toggle is on and 4 otherwise. This
            // flag and lanCode go into the request as raw char values, not digits. lanCode is 1
            // for Spanish, 2 for French, 3 for Portuguese and 0 for any other language.
            char spirit = spiritBotButton.isChecked() ? (char) 3 : (char) 4;
            char lanCode = 0;
            if (locale.getLanguage().compareTo(new Locale("es").getLanguage()) == 0)
                lanCode = 1;
            else if (locale.getLanguage().compareTo(new Locale("fr").getLanguage()) == 0)
                lanCode = 2;
            else if (locale.getLanguage().compareTo(new Locale("pt").getLanguage()) == 0)
                lanCode = 3;

            // Private rooms send the typed room name; the random room flow hides the field and
            // sends the placeholder.
            if (roomNameLayout.getVisibility() == View.VISIBLE) {
                guessRoomName = roomNameRequest.getText().toString();
            } else {
                guessRoomName = noRoomName;
            }

            // The request holds fixed prefix chars, the spirit flag, the N or O request code, the
            // room name or placeholder and the language code, then the user name after a newline.
            server.sendMessage("\uFF82" + "\uff80" + (char) 3 + spirit + roomRequest + guessRoomName + lanCode + "\n" + userNameRequest.getText().toString());

            startConnectTime = System.currentTimeMillis();

            // Waits for setMultiplayer(true) while the listener thread lives. After 4 s a network
            // error message is set, and the check below turns it into a break.
            while (listener.isAlive() && !multiplayer) {
                if (System.currentTimeMillis() - startConnectTime > 4000) {
                    setServerErrorMessage(getString(R.string.network_error));
                }
                if (serverErrorMessage.length() > 0) {
                    //a message starting with 0 names another host to connect to
                    if (serverErrorMessage.charAt(0) == 0) {
                        serverAddress = serverErrorMessage.substring(1, serverErrorMessage.length());
                        serverErrorMessage = "";
                    } else {
                        serverError.setText(serverErrorMessage);
                    }
                    break;
                }
            }

            // A joined room or a real error ends the passes; a redirect cleared the message, so
            // the loop goes round again.
            if (multiplayer || serverErrorMessage.length() > 0)
                break;
        }

        if (multiplayer) {
            serverError.setText("");
            switchToScreen(R.id.screen_game);
            // Builds the SMS invite from the app text, the web address and the room name with
            // underscores for spaces, which onResume turns back into spaces when the link is
            // opened.
            sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setData(Uri.parse("sms:"));
            // In a random room the server supplies the name. If server.roomName stays empty for 1
            // s, the invite uses ??? instead.
            if (guessRoomName.equals(noRoomName)) {
                connectStartTime = System.currentTimeMillis();
                //wait up to a second for the server to name the room
                while (server != null && server.roomName.equals("")) {
                    if (System.currentTimeMillis() - connectStartTime > 1000) {
                        guessRoomName = "???";
                        break;
                    }
                }
                if (server != null && !guessRoomName.equals("???"))
                    guessRoomName = server.roomName;
            }
            sendIntent.putExtra("sms_body", getString(R.string.sms_message) + " " + getString(R.string.web_address) + noSpaces(guessRoomName.trim()));
            // True only if the package manager lists at least one activity for the intent.
            isSendIntentSafe = getPackageManager().queryIntentActivities(sendIntent, 0).size() > 0;

        }
        return multiplayer;
    }

    /**
     * sets layout depending on what the user clicks
     *
     * @param v view clicked on
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_single_player:
                // Every mode start takes a new sessionHash: Long.hashCode folds the millisecond
                // time into an int.
                sessionHash = (Long.valueOf(System.currentTimeMillis())).hashCode();
                // Single player: the user moves the pointer and the bot does not.
                localBotOn = false;
                bot.movementSet(false);
                keepScreenOn();
                switchToScreen(R.id.screen_game);

                // Resets position to 0,0 through positionReceived, whose first char is an ignored
                // tag.
                positionReceived("P" + (char) 0 + (char) 0);
                spiritMessage = new StringBuffer();
                spiritText.setText("");
                messages.removeAllViews();
                // The welcome line becomes child 0 of messages, which saveCurrentConversation
                // leaves out of saves.
                messageReceived(getString(R.string.welcome_single));

                saveWindow.setVisibility(View.GONE);
                saveAlert.setVisibility(View.GONE);
                saveName.setText("");

                movePointer();
                break;
            case R.id.button_virtual_player:
                sessionHash = (Long.valueOf(System.currentTimeMillis())).hashCode();
                //let the Spirit Bot move the pointer
                localBotOn = true;
                bot.movementSet(true);
                keepScreenOn();
                switchToScreen(R.id.screen_game);

                positionReceived("P" + (char) 0 + (char) 0);
                spiritMessage = new StringBuffer();
                spiritText.setText("");
                messages.removeAllViews();
                messageReceived(getString(R.string.welcome_virtual));

                saveWindow.setVisibility(View.GONE);
                saveAlert.setVisibility(View.GONE);
                saveName.setText("");

                movePointer();
                break;
            case R.id.button_request_room:
                hideKeyBoard();
                sessionHash = (Long.valueOf(System.currentTimeMillis())).hashCode();
                spiritMessage = new StringBuffer();
                spiritText.setText("");
                messages.removeAllViews();

                saveWindow.setVisibility(View.GONE);
                saveAlert.setVisibility(View.GONE);
                saveName.setText("");

                // On failure connectServer has already set the error text, and switchToScreen
                // shows it on the rooms screen.
                if (!connectServer("N")) {
                    stopKeepingScreenOn();
                    switchToScreen(R.id.screen_rooms);
                    break;
                }

                keepScreenOn();
                bot.movementSet(false);
                switchToScreen(R.id.screen_game);
                break;
            case R.id.button_join_room:
                hideKeyBoard();
                sessionHash = (Long.valueOf(System.currentTimeMillis())).hashCode();
                spiritMessage = new StringBuffer();
                spiritText.setText("");
                messages.removeAllViews();

                saveWindow.setVisibility(View.GONE);
                saveAlert.setVisibility(View.GONE);
                saveName.setText("");

                if (!connectServer("O")) {
                    stopKeepingScreenOn();
                    switchToScreen(R.id.screen_rooms);
                    break;
                }

                keepScreenOn();
                bot.movementSet(false);
                switchToScreen(R.id.screen_game);
                decorView.setSystemUiVisibility(uiOptions);
                break;
            case R.id.button_invite_players:
                // The private-room and random-room buttons differ only in which descriptions, room
                // name field and create button are shown; connectServer reads the field's
                // visibility.
                privateRoomDescript.setVisibility(View.VISIBLE);
                publicRoomDescript.setVisibility(View.GONE);
                onlyForNew.setVisibility(View.VISIBLE);
                createRoom.setVisibility(View.VISIBLE);
                roomNameLayout.setVisibility(View.VISIBLE);
                serverErrorMessage = "";
                messages.removeAllViews();
                spiritText.setText("");
                spiritMessage = new StringBuffer();
                switchToScreen(R.id.screen_rooms);
                break;
            case R.id.button_random_room:
                privateRoomDescript.setVisibility(View.GONE);
                publicRoomDescript.setVisibility(View.VISIBLE);
                createRoom.setVisibility(View.GONE);
                roomNameLayout.setVisibility(View.GONE);
                onlyForNew.setVisibility(View.GONE);
                serverErrorMessage = "";
                messages.removeAllViews();
                spiritText.setText("");
                spiritMessage = new StringBuffer();
                switchToScreen(R.id.screen_rooms);
                break;
            case R.id.button_leave_seance:
                // Sends x, as onDestroy does, then closes the connection before returning to the
                // main screen.
                server.sendMessage("x");
                server.cancelConnection();
                spiritMessage = new StringBuffer();
                spiritText.setText("");
                clickToLeave.setVisibility(View.GONE);
                messages.removeAllViews();
                switchToScreen(R.id.screen_main);
                break;
            case R.id.button_back_to_seance:
                keepScreenOn();
                clickToLeave.setVisibility(View.GONE);
                switchToScreen(R.id.screen_game);
                break;
            case R.id.button_send_invite:
                clickToLeave.setVisibility(View.GONE);
                // Starts the SMS app only when connectServer found an activity for the intent.
                if (isSendIntentSafe) {
                    startActivity(sendIntent);
                }
                break;
            case R.id.button_spotify:
                uri = Uri.parse("https://open.spotify.com/artist/EXAMPLEARTISTID");
                intentMusic = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intentMusic);
                break;
            case R.id.button_music_links:
                uri = Uri.parse("https://artist-site.example");
                intentMusic = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intentMusic);
                break;
            case R.id.button_saved_conversations:

                // switchToScreen overwrites fromWhere, so it is saved and restored to keep the
                // screen that Back should return to.
                int fromWhereBU = fromWhere;
                switchToScreen(R.id.screen_saved_game);
                textScroll.setVisibility(View.GONE);
                fileScroll.setVisibility(View.VISIBLE);
                fileCopyButton.setVisibility(View.GONE);
                addAllConversations();
                fromWhere = fromWhereBU;
                break;

            case R.id.button_back_from_files:
                //if viewing a message, go back to all messages
                if (textScroll.getVisibility() == View.VISIBLE) {
                    textScroll.setVisibility(View.GONE);
                    fileScroll.setVisibility(View.VISIBLE);
                    fileCopyButton.setVisibility(View.GONE);
                    //else switch to the whatever screen was active
                } else {
                    switchToScreen(fromWhere);
                }
                break;
            case R.id.button_cancel_save:
                saveWindow.setVisibility(View.GONE);
                popupMask.setVisibility(View.GONE);
                toSend.setVisibility(View.VISIBLE);
                decorView.setSystemUiVisibility(uiOptions);
                hideKeyBoard();
                break;
            case R.id.button_save_current:
                // Same save path as the editor action in onCreate, but this one also brings back
                // the chat field that button_save_init hid.
                String toChange = saveName.getText().toString();
                if (toChange.length() == 0) {
                    saveAlert.setVisibility(View.VISIBLE);
                } else {
                    String name = sessionHash + "\uff9e" + toChange;
                    saveCurrentConversation(name);
                    saveWindow.setVisibility(View.GONE);
                    popupMask.setVisibility(View.GONE);
                    toSend.setVisibility(View.VISIBLE);
                    decorView.setSystemUiVisibility(uiOptions);
                    hideKeyBoard();
                }
                break;
            case R.id.button_save_init:
                // Hides the chat field while the save popup and its mask are up.
                saveWindow.setVisibility(View.VISIBLE);
                saveAlert.setVisibility(View.GONE);
                toSend.setVisibility(View.GONE);
                popupMask.setVisibility(View.VISIBLE);
                break;
            case R.id.button_copy_text:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Keys split into date stamp, session hash and name. The copied text is the first
                // 10 chars of the stamp (yyyy-MM-dd), then the name, then the conversation.
                String[] dateAndName = convToUse.split("\uff9e");
                ClipData clip = ClipData.newPlainText("Spirit Conversation", dateAndName[0].substring(0, 10) +
                        "\n" + dateAndName[2] + "\n" + conversationMap.get(convToUse));
                if (clip != null && clipboard != null)
                    clipboard.setPrimaryClip(clip);
                break;
            case R.id.button_cancel_delete:
                confirmDeleteWindow.setVisibility(View.GONE);
                popupMask.setVisibility(View.GONE);
                break;
            case R.id.button_confirm_delete:
                try {
                    // Deletes the entry, then rebuilds the file list from the reloaded map.
                    deleteConv(convToUse);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                addAllConversations();
                confirmDeleteWindow.setVisibility(View.GONE);
                popupMask.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Back cases are tested in order, so an open popup closes before any screen change. On
        // the connected main screen Back only shows the leave warning. When no case matches, the
        // first press of Back sends the task to the background.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                saveWindow.getVisibility() == View.VISIBLE) {
            saveWindow.setVisibility(View.GONE);
            popupMask.setVisibility(View.GONE);
            toSend.setVisibility(View.VISIBLE);
            decorView.setSystemUiVisibility(uiOptions);
            hideKeyBoard();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK &&
                mCurScreen == R.id.screen_main_connected) {
            clickToLeave.setVisibility(View.VISIBLE);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK &&
                confirmDeleteWindow.getVisibility() == View.VISIBLE) {
            confirmDeleteWindow.setVisibility(View.GONE);
            popupMask.setVisibility(View.GONE);

            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK &&
                (mCurScreen == R.id.screen_game || mCurScreen == R.id.screen_rooms)) {
            // Leaving a game or the rooms screen lets the display sleep again and returns to the
            // main screen that fits the connection state.
            stopKeepingScreenOn();
            if (multiplayer)
                switchToScreen(R.id.screen_main_connected);
            else
                switchToScreen(R.id.screen_main);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK &&
                mCurScreen == R.id.screen_saved_game) {
            if (textScroll.getVisibility() == View.VISIBLE) {
                textScroll.setVisibility(View.GONE);
                fileScroll.setVisibility(View.VISIBLE);
                fileCopyButton.setVisibility(View.GONE);
            } else {
                switchToScreen(fromWhere);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            moveTaskToBack(true);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Switches from the current screen in view to the screen provided by the id screenID
     *
     * @param screenID R.id. + name of screen layout
     */
    void switchToScreen(int screenID) {
        // Records the screen as the Back target, hides the popup mask and leaves exactly one id
        // from SCREENS visible.
        fromWhere = screenID;
        popupMask.setVisibility(View.GONE);
        for (int id : SCREENS) {
            findViewById(id).setVisibility(screenID == id ? View.VISIBLE : View.GONE);
        }
        mCurScreen = screenID;
        // The server error line shows only on the rooms screen and only when there is a message.
        if (screenID == R.id.screen_rooms)
            if (serverErrorMessage != null && serverErrorMessage.length() > 0)
                serverError.setVisibility(View.VISIBLE);
            else
                serverError.setVisibility(View.GONE);
        else
            serverError.setVisibility(View.GONE);
    }

    //Tells phone to keep screen on
    void keepScreenOn() {
        // Set when a game starts; stopKeepingScreenOn clears it on leaving, on a failed connect
        // and in onStop.
        getWindow().addFlags(WindowManager.LayoutParams.
                FLAG_KEEP_SCREEN_ON);

    }

    //Hide the status bar
    void hideTopBar() {
        decorView.setSystemUiVisibility(uiOptions);
    }

    void stopKeepingScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.
                FLAG_KEEP_SCREEN_ON);
    }

    void hideKeyBoard() {
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    void showKeyBoard(TextView view) {
        // Focus comes first so the forced keyboard types into this field.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.toggleSoftInputFromWindow(view.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * moves scroll to absolute bottom every time this is called
     */
    void scrollDown() {
        // Posting defers the scroll until queued layout work has run, so messages.getHeight()
        // includes a view added just before.
        scroll.post(new Runnable() {
            @Override
            public void run() {
                scroll.smoothScrollTo(0, messages.getHeight());
            }
        });

    }

    /**
     * replaces the spaces in the passed room name with underscores
     *
     * @param roomName name of room to be put in a link
     * @return room name without spaces
     */
    private String noSpaces(String roomName) {
        return roomName.replace(' ', '_');
    }

    private String addSpaces(String roomName) {
        // Inverse of noSpaces for room links; a name that held underscores comes back with spaces.
        return roomName.replace('_', ' ');
    }

    /**
     * Finds the letter under the planchette at the given location and adds it to the
     * spirit message once the planchette has stayed on it long enough
     *
     * @param held     false when the touch was released, which completes the current message
     * @param xPos     x Location
     * @param yPos     y Location
     */
    private void checkBoard(boolean held, byte xPos, byte yPos) {
        // Byte.MIN_VALUE marks no row. A y outside all five bands leaves it in place, so the
        // search is skipped and index becomes -1.
        byte[] keyPositions = {Byte.MIN_VALUE};
        int xStart = 0;
        int margin = 0;
        // Each y band picks a row of key x positions, the tolerance for a hit and the char of the
        // row's first key.
        if (yPos >= -20 && yPos <= -14) {
            keyPositions = row1;
            margin = 7;
            xStart = 123;//yes
        } else if (yPos >= 7 && yPos <= 11) {
            keyPositions = row2;
            margin = 4;
            xStart = 65;//a
        } else if (yPos >= 36 && yPos <= 40) {
            keyPositions = row3;
            margin = 4;
            xStart = 78;//n
        } else if (yPos >= 63 && yPos <= 66) {
            keyPositions = row4;
            margin = 3;
            xStart = 49;//1
        } else if (yPos >= 85 && yPos <= 89) {
            keyPositions = row5;
            xStart = 125;//good bye
            margin = 25;
        }
        int index;
        // Binary search for a key within margin of xPos; break search skips the index = -1 line.
        // Example: y 9 picks row2 with margin 4. For x -70, index 6 (0) is too far and larger, so
        // top becomes 5. Index 2 (-68) is then within 4, giving char 65 + 2, C.
        search:
        {
            if (keyPositions[0] != Byte.MIN_VALUE) {
                int top = keyPositions.length - 1;
                int bottom = 0;
                int check;
                while (top >= bottom) {
                    index = (top + bottom) / 2;
                    check = Math.abs(keyPositions[index] - xPos);
                    if (check <= margin) {
                        break search;
                    } else if (xPos < keyPositions[index]) {
                        top = index - 1;
                    } else {
                        bottom = index + 1;
                    }
                }
            }
            index = -1;
        }

        if (index != -1) {
            // Example: row1 index 0 gives 123, read as YES, and index 1 gives 124, read as NO.
            // Row4 index 9 gives 58, read as 0. Row5's only key gives 125, read as GOOD BYE.
            char keyUnder = (char) (xStart + index);
            //a letter is read once the planchette has rested on it for six checks
            if (keyUnder == lastSeenOver && count == 5) {
                // count then passes 5, so resting longer does not read the same key again; moving
                // off and back starts the count over.
                count++;
                String toAddStr = (keyUnder == '{') ? "YES" : (keyUnder == '|')
                        ? "NO" : (keyUnder == '}') ? "GOOD BYE" : (keyUnder == ':')
                        ? "0" : "" + keyUnder;
                // Single chars join spiritMessage up to 35. The char that meets a 35-char buffer
                // is still added, and then ends the message. A word key first ends any pending
                // message, then posts itself on its own line.
                if (toAddStr.length() <= 1 && spiritMessage.length() < 35) {
                    spiritMessage.append(toAddStr);
                    spiritCharRecieved(toAddStr);
                } else if (toAddStr.length() > 1) {
                    spiritMessageComplete();
                    messageReceived("Spirit: " + toAddStr);
                    bot.resetTarget();
                } else {
                    spiritMessage.append(toAddStr);
                    spiritCharRecieved(toAddStr);
                    spiritMessageComplete();
                    bot.resetTarget();
                }
            } else if (keyUnder == lastSeenOver) {
                count++;
            } else {
                lastSeenOver = keyUnder;
                count = 0;
            }
        } else {
            // Off every key, the rest count starts over.
            lastSeenOver = ' ';
            count = 0;
        }
        // A release (held false) ends a pending message.
        if (spiritMessage.length() > 0 && !held) {
            spiritMessageComplete();
        }
    }

    /**
     * saves messages typed out throughout the seance
     *
     * @param name name to be saved
     */
    private void saveCurrentConversation(String name) {
        // Replaces this session's earlier save, but only when it is the newest entry: the last key
        // in the ordered map must have the session hash as its second field.
        StringBuilder message = new StringBuilder();

        String sessionCheck = "";
        if (conversationMap.size() > 0)
            for (String key : conversationMap.keySet()) {
                sessionCheck = key;
            }
        else
            sessionCheck = "";
        if (sessionCheck.length() > 1 && sessionCheck.split("\uff9e")[1].equals(sessionHash + "")) {
            try {
                deleteConv(sessionCheck);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Child 0, the single-player welcome, is skipped, or the first two children in
        // multiplayer; with fewer than two children nothing is saved.
        if (messages.getChildCount() >= 2) {
            int start = multiplayer ? 2 : 1;
            for (int i = start; i < messages.getChildCount(); i++) {
                message.append(((TextView) messages.getChildAt(i)).getText().toString());
                message.append("\n\n");
            }
            if (message.length() != 0) {
                // Drops the final blank-line separator.
                message.deleteCharAt(message.length() - 1);
                message.deleteCharAt(message.length() - 1);
                try {
                    // The trailing newline on name ends up in the key, which is why deleteConv
                    // trims keys before comparing them.
                    addSaved(name + "\n", message.toString(), false);
                    getSaved();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void addAllConversations() {
        // Reloads from the file each time so the list matches what is on disk; an empty or missing
        // file shows a single placeholder row.
        files.removeAllViews();

        try {
            getSaved();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (conversationMap == null || conversationMap.size() == 0) {
            addToSavedConversations(null);
        } else {
            for (String name : conversationMap.keySet()) {
                addToSavedConversations(name);
            }
        }
    }

    private void addToSavedConversations(String nameDate) {
        LinearLayout file = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.file, files, false);

        final Button bu = ((Button) file.getChildAt(0));

        ImageButton del = (ImageButton) file.getChildAt(1);
        // A null nameDate hides both buttons and shows the row's third child instead.
        if (nameDate == null) {
            bu.setVisibility(View.GONE);
            del.setVisibility(View.GONE);
            file.getChildAt(2).setVisibility(View.VISIBLE);
        } else {
            String[] dateAndName = nameDate.split("\uff9e");
            // Keys that do not split into exactly three fields get a row with no text and no
            // handlers.
            if (dateAndName.length == 3) {
                // Button label: the saved name, then the yyyy-MM-dd part of the stamp.
                bu.setText(dateAndName[2] + " " + dateAndName[0].substring(0, 10));
                bu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        convToUse = nameDate;
                        fileScroll.setVisibility(View.GONE);
                        textScroll.setVisibility(View.VISIBLE);
                        fileCopyButton.setVisibility(View.VISIBLE);
                        viewSavedText.setText(conversationMap.get(nameDate));
                    }
                });

                del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        convToUse = nameDate;
                        fileScroll.setFocusable(false);
                        confirmDeleteWindow.setVisibility(View.VISIBLE);
                        popupMask.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        files.addView(file);
    }

    private void deleteConv(String key) throws IOException {
        // Deletes the whole file, then appends every other entry back with delete=true so each
        // keeps its stamp. If the file cannot be deleted, the IOException skips the rewrite and
        // the reload.
        deleteFile();
        for (String s : conversationMap.keySet()) {
            if (s.trim().compareTo(key.trim()) != 0)
                addSaved(s, conversationMap.get(s), true);
        }
        getSaved();
    }

    private void getSaved() throws IOException {
        // Records end with one separator and split into name and text at another. A record without
        // exactly two parts, such as one with empty text, is skipped. LinkedHashMap keeps file
        // order; a repeated key keeps its first position but takes the later text.
        conversationMap = new LinkedHashMap<>();
        File file = new File(getApplicationContext().getFilesDir(), "savedMessages");
        if (file.exists()) {
            Scanner scan = new Scanner(new FileInputStream(file));
            scan.useDelimiter("\uff9c");
            while (scan.hasNext()) {
                String[] pair = scan.next().split("\uff9d");
                if (pair.length != 2)
                    continue;
                conversationMap.put(pair[0], pair[1]);
            }
            scan.close();
        }
    }

    private void addSaved(String name, String message, boolean delete) throws IOException {
        // Appends one record. With delete false the name gets a new yyyy-MM-dd HH:mm:ss stamp and
        // a separator in front. deleteConv passes true because its keys already carry a stamp.
        File file = new File(getApplicationContext().getFilesDir(), "savedMessages");
        boolean exists = file.exists();
        if (exists) {
            if (!exists)
                throw new IOException("File could not be found or created");
        } else {
            if (!file.createNewFile())
                throw new IOException("File could not be found or created");
        }

        // Append mode keeps the records already in the file.
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                new FileOutputStream(file, true));
        String toAdd = delete ? name + "\uff9d" + message + "\uff9c" :
                (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale)
                        .format(Calendar.getInstance().getTime()))
                        + "\uff9e" + name + "\uff9d" + message + "\uff9c";
        outputStreamWriter.append(toAdd);
        outputStreamWriter.close();
    }

    private void deleteFile() throws IOException {
        // File.delete returns false both when the file is absent and when it cannot be removed, so
        // either case throws.
        File file = new File(getApplicationContext().getFilesDir(), "savedMessages");
        if (!file.delete())
            throw new IOException("File not deleted");
    }

    /**
     * Key type for positionKey: equals compares both chars and hashCode combines them, so equal
     * pairs always hash alike.
     */
    private class Coordinate {
        char x;
        char y;

        Coordinate(char x, char y) {
            this.x = x;
            this.y = y;
        }

        public int hashCode() {
            return x * 5 + y * 31;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Coordinate))
                return false;
            Coordinate other = (Coordinate) obj;
            return other.x == x && other.y == y;
        }
    }

    @SuppressWarnings("deprecation")
    private void legacySetLocale() {
        // Before Android N this reads the single deprecated Configuration.locale field.
        locale = Resources.getSystem().getConfiguration().locale;
    }

    @SuppressWarnings("deprecation")
    private ColorDrawable legacyGetColor(int resource) {
        return new ColorDrawable(getResources().getColor(resource));
    }

    private void initializeMobileAdsSdk() {
        // Only initialize the Mobile Ads SDK once.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }
        MobileAds.initialize(this);
    }

    private static final String TAG = "";
    /**
     * Shows the letters read so far for the current spirit message.
     */
    TextView spiritText;
    /**
     * Letters read by checkBoard; onClick replaces the buffer at each start, and volatile makes
     * the new reference visible to other threads.
     */
    volatile StringBuffer spiritMessage = new StringBuffer();

    /**
     * Key x positions in position units for each board row. checkBoard binary-searches them, so
     * each row must stay in ascending order; a key's index plus its row's xStart gives its char.
     */
    private final byte[] row1 = new byte[]{-78, 81};
    private final byte[] row2 = new byte[]{-103, -86, -68, -51, -33,
            -17, 0, 18, 33, 46, 61, 79, 97};
    private final byte[] row3 = new byte[]{-107, -89, -71, -55, -37,
            -20, -5, 12, 30, 49, 68, 86, 103};
    private final byte[] row4 = new byte[]{-68, -53, -38, -23, -7,
            8, 23, 38, 54, 69};
    private final byte[] row5 = new byte[]{2};

    /**
     * switchToScreen shows exactly one of these and hides the rest, so a new screen layout must be
     * listed here.
     */
    static final int[] SCREENS = {
            R.id.screen_game, R.id.screen_main,
            R.id.screen_rooms, R.id.screen_main_connected,
            R.id.screen_saved_game};


    /**
     * -1 until the first switchToScreen; onKeyDown reads it to pick the Back action.
     */
    int mCurScreen = -1;
    static final int[] CLICKABLES = {
            R.id.button_invite_players,
            R.id.button_join_room, R.id.button_leave_seance, R.id.button_single_player,
            R.id.button_request_room, R.id.button_back_to_seance,
            R.id.button_send_invite, R.id.button_virtual_player, R.id.button_saved_conversations,
            R.id.button_back_from_files, R.id.save_alert_message, R.id.button_cancel_save, R.id.button_saved_conversations,
            R.id.button_save_current, R.id.button_save_init, R.id.button_copy_text, R.id.button_confirm_delete,
            R.id.button_cancel_delete, R.id.button_random_room, R.id.button_spotify, R.id.button_music_links};


}
