/*
 * Shows one chat room: it reads the room id from the launching intent, loads the room from the
 * group chat manager, wires up the views and hands message loading to a ChatPresenter. The
 * presenter calls back through the view interface (setAdapter, scrollToPosition,
 * showMissedMessageBar, clearChatMessageTextInput). Text and audio are sent through the morphing
 * send button. Images, video and location come back through onActivityResult. The room, presence,
 * roster and API-ready listeners are subscribed in onStart and unsubscribed in onStop, and every
 * API state change re-enables or disables the send controls. The typed draft is saved per room in
 * onPause and restored in onResume.
 */
package io.summa.coligo.messenger.ui.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import io.realm.RealmList;
import io.summa.coligo.messenger.R;
import io.summa.coligo.messenger.presenter.ChatPresenter;
import io.summa.coligo.messenger.presenter.ChatPresenterInterface;
import io.summa.coligo.messenger.service.LibService;
import io.summa.coligo.messenger.ui.ChatViewInterface;
import io.summa.coligo.messenger.views.MorphingButton;
import io.summa.coligo.messenger.views.audio.MorphingButtonHelper;
import io.summa.coligo.messenger.views.audio.MorphingButtonListener;
import io.summa.lib.Api;
import io.summa.lib.authentication.ApiReadyListener;
import io.summa.lib.authentication.ApiReadyListenerAdapter;
import io.summa.lib.chat.ChatRejoinListener;
import io.summa.lib.groupchat.GroupChatListenerAdapter;
import io.summa.lib.helper.ApiError;
import io.summa.lib.model.realm.ChatMessage;
import io.summa.lib.model.realm.ChatRoom;
import io.summa.lib.model.realm.Presence;
import io.summa.lib.model.realm.User;
import io.summa.lib.presence.PresenceListener;
import io.summa.lib.presence.PresenceListenerAdapter;
import io.summa.lib.roster.RosterListener;
import io.summa.lib.roster.RosterListenerAdapter;
import io.summa.lib.utils.mediaprovider.AudioProviderCallback;
import io.summa.lib.utils.mediaprovider.AudioProviderHelper;
import io.summa.lib.utils.mediaprovider.AudioProviderInterface;
import io.summa.lib.utils.mediaprovider.AudioRecordCallback;
import io.summa.lib.utils.mediaprovider.ImageProviderCallback;
import io.summa.lib.utils.mediaprovider.ImageProviderHelper;
import io.summa.lib.utils.mediaprovider.ImageProviderInterface;
import io.summa.lib.utils.mediaprovider.RequestCodes;
import io.summa.lib.utils.mediaprovider.VideoProviderHelper;
import io.summa.lib.utils.mediaprovider.VideoProviderInterface;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * The activity is both the view the presenter drives and the listener for its own clicks and swipe
 * refreshes. onClick dispatches on view id, and onRefresh asks the presenter for more history.
 */
public class ChatActivity extends AppCompatActivity implements ChatViewInterface, View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = ChatActivity.class.getSimpleName();

    /**
     * Intent extra holding the room id. A missing value reads as -1 and closes the screen, and the
     * same key is passed on to GroupInfoActivity.
     */
    public static final String CHAT_ROOM_ID = "chat_room_id";
    public static final String USER_ID = "userId";

    private FrameLayout mRecordPanel;
    private LinearLayout mSlideHolder;
    private MorphingButton mSendMessage;
    private TextView mRecordingTime;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private EditText mChatMessageEditText;
    private Button mSendImage;

    private TextView mMissedMessagesTextView;
    private TextView mNoConnectionError;
    private LinearLayout mMissedMessageWrapper;
    private LinearLayout mRejoinMessageView;
    private LinearLayout mSendButtonWrapper;
    private RelativeLayout mSendMessageWrapper;

    /**
     * Number of new messages counted by showMissedMessageBar while the list was not scrolled to
     * them. It is reset when the user scrolls to the bottom or taps the bar, and
     * scrollToMissedMessages uses it to find the first missed item.
     */
    private int mMissedMessagesCounter;

    private ImageProviderInterface mImageProviderHelper;
    private AudioProviderInterface mAudioProviderHelper;
    private VideoProviderInterface mVideoProviderHelper;

    /**
     * Replaced by a new presenter in onNewIntent, so callers must not keep their own reference
     * across a room change.
     */
    private ChatPresenterInterface mPresenter;

    /**
     * Set only through initChatRoom, which also stores the room's participant ids in sorted order.
     */
    private ChatRoom mChatRoom;
    /**
     * -1 means no room; onCreate and onNewIntent finish the activity on that value.
     */
    private int mChatRoomId = -1;

    /**
     * Non-null only while a recording is running. afterTextChanged checks it to keep the button in
     * its SECOND state during recording, and each stop or error path cancels it and sets it back
     * to null.
     */
    private Timer timer;
    /**
     * Uptime in milliseconds when recording started; MyTimerTask subtracts it to get the elapsed
     * time.
     */
    private long startTime = 0L;
    /**
     * Set on a RESULT_OK activity result, which has already pulled recent history. The onResume
     * that follows skips its own pull and then clears the flag, so the next ordinary resume pulls
     * again.
     */
    private boolean isActivityResult;

    GroupChatListenerAdapter groupChatListenerAdapter = new GroupChatListenerAdapter() {
        @Override public void onGroupChatNameUpdated(final ChatRoom chatRoom) {
            Log.d(TAG, "onGroupChatNameUpdated() called");
            // Name changes for other rooms are ignored. Re-running initChatRoom keeps the
            // participant ids sorted for the binary searches below.
            if (mChatRoom != null && mChatRoom.getId() == chatRoom.getId()) {
                initChatRoom(chatRoom);
                initToolbar();
            }
        }
    };
    /**
     * Passed to rejoinGroup from the join menu item. On success, the send area and menu are
     * rebuilt for the room's new status, but only if the result is for the room on screen.
     */
    ChatRejoinListener rejoinListener = new ChatRejoinListener() {
        @Override public void onSuccess(ChatRoom room) {
            if (mChatRoom != null && mChatRoom.getId() == room.getId()) {
                initChatRoom(room);
                initSendView();
                supportInvalidateOptionsMenu();
            }
        }

        @Override public void onError(ApiError error) {
            // do nothing
        }
    };
    ApiReadyListener mApiReadyListener = new ApiReadyListenerAdapter() {
        @Override public void onApiReady() {
            Log.d(TAG, "onApiReady() called");
            // Unread messages are fetched again on each transition to ready, as onCreate does on
            // open. Each of the three callbacks then brings the banner and send controls in line
            // with the current state.
            mPresenter.getUnreadMessages();
            manageApiState();
        }

        @Override public void onApiConnecting() {
            super.onApiConnecting();
            manageApiState();
        }

        @Override public void onApiDisconnected() {
            super.onApiDisconnected();
            manageApiState();
        }
    };
    /**
     * Arrays.binarySearch returns a negative value when the id is absent, so "> -1" means the user
     * is a participant. Example: ids [3, 7, 12] and uid 7 give 1, so the list refreshes; uid 5
     * gives -2, so nothing happens. The search only works because initChatRoom sorted the ids.
     */
    PresenceListener presenceListener = new PresenceListenerAdapter() {
        @Override
        public void onPresenceStatusUpdate(Presence presence) {
            int uid = presence.getUId();
            if (Arrays.binarySearch(mChatRoom.getParticipantIds(), uid) > -1) {
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    };
    /**
     * The list is refreshed at most once per batch: the loop stops at the first updated user who
     * is a participant.
     */
    RosterListener rosterListener = new RosterListenerAdapter() {
        @Override public void onUserDataUpdate(User[] users) {
            for (User user : users) {
                if (Arrays.binarySearch(mChatRoom.getParticipantIds(), user.getId()) > -1) {
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                    break;
                }
            }
        }
    };
    /**
     * Registered with the send button through MorphingButtonHelper.registerAudioRecorder. Its
     * callbacks cover a tap to send text, the start and end of a hold-to-record gesture, and
     * missing permissions.
     */
    MorphingButtonListener mMorphingButtonListener = new MorphingButtonListener() {

        @Override public void sendMessage() {
            // Input is trimmed, so whitespace-only input is wiped from the field instead of being
            // sent.
            String msg = mChatMessageEditText.getText().toString().trim();
            if (msg.isEmpty()) {
                mChatMessageEditText.setText("");
            } else {
                //send normal text message
                mPresenter.sendTextMessage(mChatRoomId, ChatMessage.TEXT_MESSAGE, msg);

                Answers.getInstance().logCustom(new CustomEvent("Message Sent")
                        .putCustomAttribute("Where", "Chat Screen")
                        .putCustomAttribute("Media Type", "Text"));

            }

        }

        @Override
        public void startRecording() {

            // Passing true starts capture. onStart stamps the start time and schedules
            // MyTimerTask: the first tick comes after one second, then one every second, each
            // updating the recording label.
            mAudioProviderHelper.captureAudio(true, new AudioRecordCallback() {
                @Override public void onStart() {
                    // Start recording
                    startTime = SystemClock.uptimeMillis();
                    timer = new Timer();
                    MyTimerTask myTimerTask = new MyTimerTask();
                    // Set a schedule for the task
                    timer.schedule(myTimerTask, 1000, 1000);
                }

                @Override public void onStop() {

                }

                @Override public void onError(ApiError error) {
                }
            });

        }

        @Override
        public void endRecording(final boolean aborted) {
            // If text was typed before recording, the button goes back to the FIRST state. While
            // the timer ran, afterTextChanged would have chosen SECOND.
            if (!mChatMessageEditText.getText().toString().isEmpty()) {
                mSendMessage.morphInto(MorphingButton.State.FIRST);
            }

            // Passing false stops capture. The callbacks reset the label, stop the timer and
            // decide whether to send.
            mAudioProviderHelper.captureAudio(false, new AudioRecordCallback() {
                @Override public void onStart() {
                    mRecordingTime.setText("00:00");
                }

                @Override public void onStop() {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    // The recording is only sent or reported deleted when the label has moved off
                    // "00:00", meaning at least one timer tick updated it. Otherwise it is dropped
                    // without a message.
                    if (!mRecordingTime.getText().toString().equals("00:00")) {
                        mRecordingTime.setText("00:00");
                        if (!aborted) {
                            // Null data is passed because the audio was captured inside the app
                            // rather than returned by another activity's result.
                            mAudioProviderHelper.onAudioRecordResult(null, new AudioProviderCallback() {
                                @Override public void onAudioReady(String filepath) {
                                    Log.d(TAG, "onAudioReady() called with: " + "filepath = [" + filepath + "]");
                                    Answers.getInstance().logCustom(new CustomEvent("Message Sent")
                                            .putCustomAttribute("Where", "Chat Screen")
                                            .putCustomAttribute("Media Type", "Audio"));
                                    mPresenter.sendAudioMessage(mChatRoomId, filepath);
                                }
                            });
                        } else {
                            Toast.makeText(ChatActivity.this, "Audio deleted.", Toast.LENGTH_SHORT).show();
                        }

                    }
                }

                // A capture error stops the timer and resets the label; nothing is sent.
                @Override public void onError(ApiError error) {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    if (!mRecordingTime.getText().toString().equals("00:00")) {
                        mRecordingTime.setText("00:00");
                    }
                }
            });

        }

        @Override public void permissionsUnavailable() {
            // Dexter allows one request at a time, so a new request is only made when none is
            // running. The recorder is registered again only when storage and microphone
            // permissions are both granted; otherwise a dialog explains the refusal.
            if (!Dexter.isRequestOngoing()) {
                Dexter.checkPermissions(new MultiplePermissionsListener() {
                    @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            registerAudioRecorder();
                        } else {
                            new AlertDialog.Builder(ChatActivity.this)
                                    .setTitle(R.string.permission_audio_title)
                                    .setMessage(R.string.permission_audio_text)
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {

                                                @Override public void onClick(DialogInterface dialog,
                                                        int which) {
                                                    dialog.cancel();
                                                }
                                            })
                                    .show();
                        }
                    }

                    @Override public void onPermissionRationaleShouldBeShown(
                            List<PermissionRequest> permissions, PermissionToken token) {
                        // The request goes on without a custom rationale screen.
                        token.continuePermissionRequest();
                    }
                }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
            }
        }
    };

    /**
     * The room is checked before any view lookup, so a missing id or an unknown room finishes the
     * screen before anything else runs. Views are looked up before registerAudioRecorder,
     * initSendView and manageApiState, which all touch them. The presenter is created before the
     * API-ready listener can use it, because that listener is subscribed only in onStart.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        mChatRoomId = getIntent().getIntExtra(CHAT_ROOM_ID, -1);
        if (mChatRoomId == -1) {
            finish();
            return;
        }
        // initChatRoom runs before initToolbar because the toolbar reads mChatRoom.
        ChatRoom chatRoom = LibService.getApiInstance().getGroupChatManager().getChatRoom(mChatRoomId);
        initChatRoom(chatRoom);
        if (mChatRoom != null) {
            initToolbar();
        } else {
            finish();
            return;
        }
        // init providers
        mImageProviderHelper = new ImageProviderHelper(this);
        mAudioProviderHelper = new AudioProviderHelper(this);
        mVideoProviderHelper = new VideoProviderHelper(this);

        mSendImage = (Button) findViewById(R.id.chat_image_send_button);
        mSendImage.setOnClickListener(this);

        mRecordingTime = (TextView) findViewById(R.id.tvRecordingTime);
        mRecordPanel = (FrameLayout) findViewById(R.id.flRecordPanel);
        mSlideHolder = (LinearLayout) findViewById(R.id.llSlideTextHolder);
        mRejoinMessageView = (LinearLayout) findViewById(R.id.llRejoinChat);
        mSendButtonWrapper = (LinearLayout) findViewById(R.id.llSendMsg);

        mMissedMessageWrapper = (LinearLayout) findViewById(R.id.llMissedMessagesHolder);
        mMissedMessageWrapper.setOnClickListener(this);

        mSendMessageWrapper = (RelativeLayout) findViewById(R.id.rlSendWrapper);
        mSendMessage = (MorphingButton) findViewById(R.id.mbSend);
        mNoConnectionError = (TextView) findViewById(R.id.no_connection_error);

        mMissedMessagesTextView = (TextView) findViewById(R.id.tvMissedMessages);

        // SECOND is the state afterTextChanged uses for an empty field, so the button starts to
        // match the empty input.
        mSendMessage.setInitState(MorphingButton.State.SECOND);

        // Needs mSendMessage, mSlideHolder and mRecordPanel, all looked up above.
        registerAudioRecorder();

        // init edit text
        mChatMessageEditText = (EditText) findViewById(R.id.chat_message_edit_text);
        mChatMessageEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // The button shows FIRST only when there is text and no recording is running;
            // otherwise SECOND. Example: typing "a" with no timer gives FIRST, clearing the field
            // gives SECOND, and typing during a recording keeps SECOND.
            @Override public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0 && timer == null) {
                    mSendMessage.morphInto(MorphingButton.State.FIRST);
                } else {
                    mSendMessage.morphInto(MorphingButton.State.SECOND);
                }
            }
        });
        // Together with the touch listener on the list, which clears focus, touching the messages
        // hides the keyboard.
        mChatMessageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        // init recycler view
        mRecyclerView = (RecyclerView) findViewById(R.id.chat_recycler_view);
        final LinearLayoutManager lManager =
                new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        // Stacking from the end makes a short conversation sit at the bottom, next to the input.
        lManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(lManager);
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                mChatMessageEditText.clearFocus();
                // Returning false leaves the touch to the list, so scrolling still works.
                return false;
            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // dy > 0 is a scroll toward the newest message. The last fully visible position
                // plus one equals the item count only at the bottom. Example: 50 items with item
                // 49 fully visible gives 50 == 50, so the missed counter and bar are cleared.
                if (dy > 0 && lManager.findLastCompletelyVisibleItemPosition() + 1
                        == recyclerView.getAdapter().getItemCount()) {
                    mMissedMessagesCounter = 0;
                    mMissedMessageWrapper.setVisibility(View.GONE);
                }
            }
        });
        // swipe down to pull up pagination
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // Needs both mChatRoom and mRejoinMessageView, so it comes after the room check and the
        // view lookups.
        initSendView();
        mPresenter = new ChatPresenter(this, mChatRoomId);

        manageApiState();  // check state on open
        mPresenter.getUnreadMessages();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new id replaces the old one before it is checked; -1 finishes the screen just as in
        // onCreate.
        mChatRoomId = intent.getIntExtra(CHAT_ROOM_ID, -1);
        if (mChatRoomId == -1) {
            finish();
            return;
        }
        ChatRoom chatRoom = LibService.getApiInstance().getGroupChatManager().getChatRoom(mChatRoomId);
        // A room that cannot be found closes the screen, as on open; the listeners keep the room
        // on screen until then.
        if (chatRoom == null) {
            finish();
            return;
        }
        initChatRoom(chatRoom);
        initToolbar();
        initSendView();
        // A new intent replaces the room, its send area and its presenter, which fetches the
        // room's messages as on open.
        mPresenter = new ChatPresenter(this, mChatRoomId);
        mPresenter.getUnreadMessages();
    }

    @Override protected void onResume() {
        super.onResume();

        // Restores the draft saved for this room in onPause. Setting the text fires
        // afterTextChanged, which picks the button state, and the selection puts the cursor at the
        // end.
        String unsentMessage = LibService.getApiInstance()
                .getGroupChatManager()
                .getUnsentMessage(mChatRoomId);
        mChatMessageEditText.setText(unsentMessage);
        mChatMessageEditText.setSelection(unsentMessage.length());

        if (!isActivityResult) {
            mPresenter.pullRecentChatHistory();
        }

        isActivityResult = false;

        mPresenter.onResume();
        manageApiState();
        // After the UI reflects the current state, a disconnected API is asked to reconnect. The
        // API-ready listener then updates the screen as the state changes.
        if (LibService.getApiInstance().getApiState() == Api.State.DISCONNECTED) {
            LibService.getApiInstance().getAuthenticationManager().reconnect();
        }
    }

    /**
     * manages the current Api state, and adjusts the layout of the chat screen
     */
    private void manageApiState() {

        // The if block sets the controls for ready versus not ready. The switch below runs
        // afterwards and has the final say for every state; only CONNECTING and DISCONNECTED get
        // their own banner text.
        if (LibService.getApiInstance().getApiState() != Api.State.READY) {
            mNoConnectionError.setVisibility(View.VISIBLE);
            mSendImage.setClickable(false);
            mSendMessage.setEnabled(false);
            mSendButtonWrapper.setBackgroundColor(Color.GRAY);
            if (mRecordPanel != null) {
                // Disabling sending also cancels any recording gesture in progress on the record
                // panel. The null check covers a call before the panel has been looked up.
                MorphingButtonHelper.abortAnimation(mRecordPanel, mMorphingButtonListener);
            }
        } else {
            mNoConnectionError.setVisibility(View.GONE);
            mSendImage.setClickable(true);
            mSendMessage.setEnabled(true);
            mSendButtonWrapper.setBackgroundColor(getResources().getColor(R.color.c_03));
        }

        switch (LibService.getApiInstance().getApiState()) {
        case Api.State.CONNECTING:
            mNoConnectionError.setText(R.string.connecting);
            mNoConnectionError.setVisibility(View.VISIBLE);
            mSendImage.setClickable(false);
            mSendMessage.setEnabled(false);
            mSendButtonWrapper.setBackgroundColor(Color.GRAY);
            if (mRecordPanel != null) {
                MorphingButtonHelper.abortAnimation(mRecordPanel, mMorphingButtonListener);
            }
            break;
        case Api.State.DISCONNECTED:
            mNoConnectionError.setText(R.string.no_connection);
            mNoConnectionError.setVisibility(View.VISIBLE);
            mSendImage.setClickable(false);
            mSendMessage.setEnabled(false);
            mSendButtonWrapper.setBackgroundColor(Color.GRAY);
            if (mRecordPanel != null) {
                MorphingButtonHelper.abortAnimation(mRecordPanel, mMorphingButtonListener);
            }
            break;
        default:
            mNoConnectionError.setVisibility(View.GONE);
            mSendImage.setClickable(true);
            mSendMessage.setEnabled(true);
            mSendButtonWrapper.setBackgroundColor(getResources().getColor(R.color.c_03));
            break;
        }
        // The join and location items depend on API readiness in onPrepareOptionsMenu, so the menu
        // is rebuilt after each state change.
        supportInvalidateOptionsMenu();
    }

    @Override protected void onPause() {
        super.onPause();
        // The draft is stored per room id, for onResume to restore.
        LibService.getApiInstance().getGroupChatManager().setUnsentMessage(mChatRoomId,
                mChatMessageEditText.getText().toString());
        mPresenter.onPause();
    }

    @Override protected void onStop() {
        super.onStop();
        // Resets the static counter that showMissedMessageBar reads and decrements, so it starts
        // from zero the next time the screen is visible.
        ChatPresenter.counter = 0;

        // Mirrors the four subscriptions in onStart, so room, presence, roster and API callbacks
        // stop reaching a stopped screen.
        LibService.getApiInstance().getGroupChatManager().unsubscribe(groupChatListenerAdapter);
        LibService.getApiInstance().getPresenceManager().unsubscribe(presenceListener);
        LibService.getApiInstance().getRosterManager().unsubscribe(rosterListener);
        LibService.getApiInstance().apiReadyUnsubscribe(mApiReadyListener);
    }

    @Override protected void onStart() {
        super.onStart();
        LibService.getApiInstance().getGroupChatManager().subscribe(groupChatListenerAdapter);
        LibService.getApiInstance().getPresenceManager().subscribe(presenceListener);
        LibService.getApiInstance().getRosterManager().subscribe(rosterListener);
        LibService.getApiInstance().apiReadySubscribe(mApiReadyListener);
    }

    // get the time of the recording
    class MyTimerTask extends TimerTask {

        /**
         * Runs on the Timer's thread. It formats the elapsed time as minutes and seconds, each
         * taken modulo 60, and posts the text to the UI thread. Example: 125000 ms gives 2 - 0
         * minutes and 125 - 120 seconds, so "02:05". Hours are dropped, so 3725000 ms also shows
         * "02:05".
         */
        @Override public void run() {
            long updatedTime = SystemClock.uptimeMillis() - startTime;
            final String hms = String.format(Locale.getDefault(), "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(updatedTime) - TimeUnit.HOURS.toMinutes(
                            TimeUnit.MILLISECONDS.toHours(updatedTime)),
                    TimeUnit.MILLISECONDS.toSeconds(updatedTime) - TimeUnit.MINUTES.toSeconds(
                            TimeUnit.MILLISECONDS.toMinutes(updatedTime)));
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (mRecordingTime != null) {
                        mRecordingTime.setText(hms);
                    }
                }
            });
        }
    }

    /**
     * stores the chat room and fills in its participant ids from its users
     */
    private void initChatRoom(ChatRoom chatRoom) {
        // A null room leaves mChatRoom null and skips the id list; callers check mChatRoom
        // afterwards. Example: users with ids 9, 4 and 6 store [4, 6, 9].
        mChatRoom = chatRoom;
        if (mChatRoom != null) {
            // Participant ids are sorted, as the binary search of the presence and roster
            // listeners needs; the room's user list may come in any order.
            RealmList<User> users = mChatRoom.getUsers();
            int len = users.size();
            Integer[] userIds = new Integer[len];
            for (int i = 0; i < len; i++) {
                userIds[i] = users.get(i).getId();
            }
            Arrays.sort(userIds);
            mChatRoom.setParticipantIds(userIds);
        }
    }

    /**
     * A personal room is titled with the other participant's first name, or an empty title if
     * there is no participant. A group room uses resolveGroupName. mChatRoom must not be null
     * here.
     */
    private void initToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(mChatRoom.getType() == ChatRoom.TYPE_PERSONAL
                    ? (mChatRoom.getParticipant() == null
                            ? ""
                            : mChatRoom.getParticipant().getFirstName())
                    : resolveGroupName(mChatRoom));
        }
    }

    /**
     * An online room hides the rejoin banner; any other status shows it and blocks sending. The
     * visibility checks make a repeated call a no-op, so each fade runs only on a real change.
     */
    private void initSendView() {
        if (mChatRoom.getStatus() == ChatRoom.STATUS_ONLINE) {
            if (mRejoinMessageView.getVisibility() == View.VISIBLE) {
                mSendMessageWrapper.setClickable(true);
                mSendMessageWrapper.setEnabled(true);
                mSendMessageWrapper.setVisibility(View.VISIBLE);
                // The send area is shown at once, and the banner fades over 300 ms before being
                // removed from the layout.
                mRejoinMessageView.animate()
                        .alpha(0.0f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                mRejoinMessageView.setVisibility(View.GONE);
                            }
                        });
            }
        } else {
            if (mRejoinMessageView.getVisibility() == View.GONE) {
                // The send area stops taking input at once. It is only hidden (INVISIBLE, so it
                // keeps its space) once the banner's 300 ms fade-in ends.
                mSendMessageWrapper.setClickable(false);
                mSendMessageWrapper.setEnabled(false);
                mRejoinMessageView.setVisibility(View.VISIBLE);
                mRejoinMessageView.animate()
                        .alpha(1.0f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                mSendMessageWrapper.setVisibility(View.INVISIBLE);
                            }
                        });
            }
            // Rebuilds the menu so the join item appears and the edit and location items follow
            // the new status.
            supportInvalidateOptionsMenu();
        }
    }

    private void registerAudioRecorder() {
        // Called from onCreate and again after permissions are granted in permissionsUnavailable.
        MorphingButtonHelper.registerAudioRecorder(mSendMessage, mSlideHolder, mRecordPanel,
                mMorphingButtonListener);
    }

    /**
     * Exposed through ChatViewInterface so the presenter can reach the list.
     */
    @Override public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    @Override public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after every supportInvalidateOptionsMenu call. The edit item shows only for an
        // online room, and join only for a left room, enabled while the API is ready. Location is
        // enabled and fully opaque (255) only when the room is online and the API ready; otherwise
        // it is disabled and dimmed to 130.
        MenuItem groupInfo = menu.findItem(R.id.menu_edit_group);
        MenuItem joinGroup = menu.findItem(R.id.menu_join_group);
        MenuItem locationIcon = menu.findItem(R.id.menu_location);

        if (mChatRoom != null) {
            groupInfo.setVisible(mChatRoom.getStatus() == ChatRoom.STATUS_ONLINE);
            joinGroup.setVisible(mChatRoom.getStatus() == ChatRoom.STATUS_LEAVE);
            joinGroup.setEnabled(LibService.getApiInstance().isApiReady());
            locationIcon.setEnabled(mChatRoom.getStatus() == ChatRoom.STATUS_ONLINE
                    && LibService.getApiInstance().isApiReady());
            locationIcon.getIcon()
                    .setAlpha(mChatRoom.getStatus() == ChatRoom.STATUS_ONLINE
                            && LibService.getApiInstance().isApiReady() ? 255 : 130);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_menu, menu);
        // A left room starts with location disabled; onPrepareOptionsMenu then sets the final
        // state whenever a room is loaded.
        if (mChatRoom != null && mChatRoom.getStatus() == ChatRoom.STATUS_LEAVE) {
            MenuItem locationIcon = menu.findItem(R.id.menu_location);
            locationIcon.setEnabled(false);
        }
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int itemId = item.getItemId();
        // Location results come back as LOCATION_REQUEST_CODE. Group info uses EXIT_REQUEST:
        // RESULT_OK closes this chat, and RESULT_CANCELED reloads the room in onActivityResult.
        if (itemId == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            result = true;
        } else if (itemId == R.id.menu_location) {
            Intent mapsIntent = new Intent(ChatActivity.this, MapsActivity.class);
            startActivityForResult(mapsIntent, RequestCodes.LOCATION_REQUEST_CODE);
            result = true;
        } else if (itemId == R.id.menu_edit_group) {
            Intent groupInfoIntent = new Intent(ChatActivity.this, GroupInfoActivity.class);
            groupInfoIntent.putExtra(CHAT_ROOM_ID, mChatRoomId);
            startActivityForResult(groupInfoIntent, RequestCodes.EXIT_REQUEST);

            Answers.getInstance().logCustom(new CustomEvent("Chat Info Opened")
                    .putCustomAttribute("Where", "Chat Screen"));
            result = true;
        } else if (itemId == R.id.menu_join_group) {
            LibService.getApiInstance().getGroupChatManager().rejoinGroup(mChatRoomId, rejoinListener);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
        case R.id.chat_image_send_button:
            performAttachment();
            break;
        case R.id.llMissedMessagesHolder:
            scrollToMissedMessages();
            break;
        }
    }

    void performAttachment() {
        // let the user take a photo, choose one from the gallery or record a video
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_options_attachment_chat_title);
        // The option index follows the order of the string array: 0 takes a photo, 1 picks one
        // from the gallery and 2 records a video. Each result returns through onActivityResult.
        builder.setItems(R.array.select_options_attachment_chat, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    //take photo
                    mImageProviderHelper.capturePhoto();
                } else if (which == 1) {
                    //choose from library
                    mImageProviderHelper.choosePhoto();
                } else if (which == 2) {
                    //record video
                    mVideoProviderHelper.captureVideo();
                }
            }
        });
        // A null listener makes the neutral button just dismiss the dialog.
        builder.setNeutralButton(R.string.common_cancel, null);
        builder.create();
        builder.show();
    }

    void scrollToMissedMessages() {
        // The target is the first missed message. Example: 40 items with 3 missed scrolls to
        // position 37, the first of items 37, 38 and 39.
        scrollToPosition(mRecyclerView.getAdapter().getItemCount() - mMissedMessagesCounter);
        mMissedMessageWrapper.setVisibility(View.GONE);
        mMissedMessagesCounter = 0;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any RESULT_OK sets the flag and pulls recent history here, so the onResume that follows
        // does not pull again. Each request code then hands the result to its helper, which
        // returns a file path for the presenter to send.
        if (resultCode == Activity.RESULT_OK) {
            isActivityResult = true;
            mPresenter.pullRecentChatHistory();

            if (requestCode == RequestCodes.CAMERA_REQUEST_CODE) {
                mImageProviderHelper.onCapturePhotoFromCameraResult(true, new ImageProviderCallback() {
                    @Override public void onImageReady(String filepath, boolean isTemporary) {
                        mPresenter.sendImageMessage(mChatRoomId, filepath);
                        Answers.getInstance().logCustom(new CustomEvent("Message Sent")
                                .putCustomAttribute("Where", "Chat Screen")
                                .putCustomAttribute("Media Type", "Image"));
                    }
                });

            } else if (requestCode == RequestCodes.GALLERY_REQUEST_CODE) {
                mImageProviderHelper.onChoosePhotoFromGalleryResult(data, true, new ImageProviderCallback() {
                    @Override public void onImageReady(String filepath, boolean isTemporary) {
                        mPresenter.sendImageMessage(mChatRoomId, filepath);
                        Answers.getInstance().logCustom(new CustomEvent("Message Sent")
                                .putCustomAttribute("Where", "Chat Screen")
                                .putCustomAttribute("Media Type", "Image"));
                    }
                });

            } else if (requestCode == RequestCodes.AUDIO_REQUEST_CODE) {
                mAudioProviderHelper.onAudioRecordResult(data, new AudioProviderCallback() {
                    @Override public void onAudioReady(String filepath) {

                        mPresenter.sendAudioMessage(mChatRoomId, filepath);
                        Answers.getInstance().logCustom(new CustomEvent("Message Sent")
                                .putCustomAttribute("Where", "Chat Screen")
                                .putCustomAttribute("Media Type", "Audio"));

                    }
                });
            } else if (requestCode == RequestCodes.LOCATION_REQUEST_CODE) {
                // MapsActivity returns the location as a string extra, sent as a location-type
                // text message.
                String location = data.getExtras().getString(MapsActivity.LOCATION);

                mPresenter.sendTextMessage(mChatRoomId, ChatMessage.LOCATION_MESSAGE, location);
                Answers.getInstance().logCustom(new CustomEvent("Message Sent")
                        .putCustomAttribute("Where", "Chat Screen")
                        .putCustomAttribute("Media Type", "Location"));
            } else if (requestCode == RequestCodes.VIDEO_REQUEST_INTENT) {
                // The video is sent from the path of the returned URI. Without a path, the result
                // is checked for a serialized exception under "mcam_error", whose stack trace is
                // printed.
                if (data.getData().getPath() != null) {
                    mPresenter.sendVideoMessage(mChatRoomId, data.getData().getPath());
                    Answers.getInstance().logCustom(new CustomEvent("Message Sent")
                            .putCustomAttribute("Where", "Chat Screen")
                            .putCustomAttribute("Media Type", "Video"));
                } else {
                    Exception exception = (Exception) data.getSerializableExtra("mcam_error");

                    if (exception != null) {
                        exception.printStackTrace();
                    }
                }
            } else if (requestCode == RequestCodes.EXIT_REQUEST) {
                finish();
            }
        } else if (resultCode == Activity.RESULT_CANCELED
                && requestCode == RequestCodes.EXIT_REQUEST) {
            // A cancelled group info screen leaves the chat open. The room is read again from the
            // manager and the title and send area are rebuilt from it.
            ChatRoom chatRoom = LibService.getApiInstance().getGroupChatManager().getChatRoom(mChatRoomId);
            initChatRoom(chatRoom);
            initToolbar();
            initSendView();
        }
    }

    @Override public void setAdapter(final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        // Posted to the UI thread, so the presenter may call it from any thread; runOnUiThread
        // runs at once when already on the UI thread.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                mRecyclerView.setAdapter(adapter);
            }
        });
    }

    @Override public void scrollToPosition(final int position) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                mRecyclerView.scrollToPosition(position);
            }
        });
    }

    @Override public void clearChatMessageTextInput() {
        // Clearing the field fires afterTextChanged, which moves the button to its SECOND state.
        mChatMessageEditText.setText("");
    }

    @Override public void showMissedMessageBar(int position) {
        // A new message at position counts as missed when ChatPresenter.counter plus the last
        // visible index is below it. In that case the missed count grows and the bar shows a
        // singular or plural label; otherwise the bar is hidden and the list scrolls to the
        // message. Example: counter 0, last visible 20, position 25 gives "1 new message"; counter
        // 2 with position 22 gives 22 < 22, false, so it scrolls. The shared counter drops by one
        // on every call.
        LinearLayoutManager mng = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int index = mng.findLastVisibleItemPosition();
        if (ChatPresenter.counter + index < position) {
            mMissedMessagesCounter++;
            if (mMissedMessagesCounter == 1) {
                mMissedMessagesTextView.setText(
                        mMissedMessagesCounter + " " + getString(R.string.new_message));
            } else {
                mMissedMessagesTextView.setText(
                        mMissedMessagesCounter + " " + getString(R.string.new_messages));
            }
            mMissedMessageWrapper.setVisibility(View.VISIBLE);
        } else {
            mMissedMessageWrapper.setVisibility(View.GONE);
            scrollToPosition(position);
        }
        ChatPresenter.counter--;
    }

    @Override public Activity getContext() {
        return this;
    }

    private String resolveGroupName(ChatRoom room) {
        // A non-empty stored group name is used as is. Otherwise the name is built from the first
        // names of members other than the current user, at most three, joined by ", ".
        String groupName = "";
        if ((room.getGroupName() != null) && (room.getGroupName() == null || !room.getGroupName()
                .isEmpty())) {
            groupName = room.getGroupName();
        } else {
            int counter = 0;
            for (int i = 0; i < room.getUsers().size(); i++) {
                if (room.getUsers()
                        .get(i)
                        .getId() != LibService.getApiInstance()
                        .getPersonalManager()
                        .getPersonalData()
                        .getId()) {
                    groupName += room.getUsers().get(i).getFirstName();
                    counter++;
                    if (counter >= 3) {
                        break;
                    }
                    // Stops without a trailing separator once every other member has been added.
                    // Example: users [me, Ann, Bob] give "Ann, Bob". With four other members, the
                    // count of three stops the loop before the separator, giving "A, B, C".
                    if (counter == room.getUsers().size() - 1) { //last user is me
                        break;
                    } else {
                        groupName += ", ";
                    }
                }
            }
        }
        return groupName;
    }

    @Override public void onRefresh() {
        // A swipe down asks the presenter for history. The presenter can reach the refresh
        // indicator through getSwipeRefreshLayout.
        mPresenter.pullChatHistory();
    }
}
