/*
 * Runs one chat room screen. It keeps the in-memory message list that ChatAdapter renders, fills
 * it from the history interactor, appends live messages from the group chat subscription, and adds
 * local placeholder rows for outgoing text, image, audio and video messages. Outgoing media goes
 * through three steps: the file is uploaded, a main-thread post fills in the file id and sends the
 * chat message, and the server response then replaces the row. Messages from other users are
 * marked seen through setMessageStatus. The view is held weakly, and the constructor needs a live
 * view because it builds the adapter and requests history at once.
 */
package io.summa.coligo.messenger.presenter;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.summa.coligo.messenger.R;
import io.summa.coligo.messenger.activity.ProfileActivity;
import io.summa.coligo.messenger.adapter.ChatAdapter;
import io.summa.coligo.messenger.interactor.ChatHistoryInteractor;
import io.summa.coligo.messenger.interactor.ChatHistoryInterface;
import io.summa.coligo.messenger.interactor.ChatHistoryListener;
import io.summa.coligo.messenger.service.LibService;
import io.summa.coligo.messenger.ui.ChatViewInterface;
import io.summa.coligo.messenger.utils.MyClipboardManager;
import io.summa.coligo.messenger.utils.notifications.NotificationHelper;
import io.summa.lib.Api;
import io.summa.lib.SettingsManager;
import io.summa.lib.chat.ChatMessageStatusListener;
import io.summa.lib.chat.GetChatMessageHistoryListener;
import io.summa.lib.chat.SendChatMessageListener;
import io.summa.lib.filestorage.FileStorageUploadCallback;
import io.summa.lib.groupchat.GroupChatListener;
import io.summa.lib.groupchat.GroupChatListenerAdapter;
import io.summa.lib.helper.ApiError;
import io.summa.lib.helper.SoundHelper;
import io.summa.lib.model.realm.ChatMessage;
import io.summa.lib.model.realm.Presence;
import io.summa.lib.presence.PresenceListener;
import io.summa.lib.presence.PresenceListenerAdapter;
import io.summa.lib.utils.Util;
import io.summa.lib.utils.localplayback.LocalPlayback;
import io.summa.lib.utils.localplayback.LocalPlaybackCallback;
import io.summa.lib.utils.mediaprovider.AudioProviderHelper;
import io.summa.lib.utils.mediaprovider.ImageProviderHelper;
import io.summa.lib.utils.mediaprovider.VideoProviderHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Also serves as the ChatHistoryListener given to ChatHistoryInteractor in the constructor, so the
 * interactor's results come back through onChatHistoryResponse and onChatHistoryError.
 */
public class ChatPresenter implements ChatPresenterInterface, ChatHistoryListener {

    public static final String TAG = "ChatPresenter";

    /**
     * Replaced by a new instance each time setupAdapter runs, so code must not keep an old
     * reference after a history reload.
     */
    private ChatAdapter mAdapter;
    private ChatHistoryInterface mHistoryInteractor;

    /**
     * The presenter does not keep the view alive. Every use goes through get(), and only the
     * delayed upload callbacks check it for null.
     */
    private WeakReference<ChatViewInterface> mView;
    private Api mApi = LibService.getApiInstance();
    /**
     * mOwnId is read once from the personal data in the constructor and separates own messages
     * from others in setBulkAsSeen. mChatRoomId filters every incoming event to this room.
     */
    private int mOwnId, mChatRoomId;
    private LocalPlayback mPlayback;

    /**
     * The adapter reads this list by reference. Index 0 is the anchor for pulling older pages, and
     * the last entry is the anchor for unread checks. onChatHistoryResponse assigns a new list
     * object here, so setupAdapter must run after any reassignment.
     */
    private List<ChatMessage> mChatHistory = new ArrayList<>();
    /**
     * Target row for the scroll after a history load; onChatHistoryResponse sets it.
     */
    private int currentScrollPosition = 0;

    ChatAdapter.AdapterClickListener mAdapterClickListener = new ChatAdapter.AdapterClickListener() {
        @Override
        public void onAudioItemClick(final String fileId, final int pos, final LocalPlaybackCallback callback) {
            mPlayback.handlePlayback(String.valueOf(fileId), new LocalPlaybackCallback() {
                @Override
                public void onPlaybackReady(int duration) {
                    callback.onPlaybackReady(duration);
                    // The holder is looked up again at each event because the row may have
                    // scrolled off or been rebound. instanceof is false for a null holder, so a
                    // row that is not laid out is skipped.
                    if (mView.get().getRecyclerView().findViewHolderForAdapterPosition(pos)
                            instanceof ChatAdapter.AudioChatMessageViewHolder) {
                        ChatAdapter.AudioChatMessageViewHolder holder =
                                (ChatAdapter.AudioChatMessageViewHolder) mView.get().getRecyclerView()
                                        .findViewHolderForAdapterPosition(pos);
                        if (holder != null) {
                            holder.audioPlaybackReady(duration);
                        }
                    }
                }

                @Override
                public void onCompletion() {
                    // On completion the row is reset through audioStateDone, after the caller's
                    // callback runs.
                    callback.onCompletion();
                    if (mView.get().getRecyclerView().findViewHolderForAdapterPosition(pos)
                            instanceof ChatAdapter.AudioChatMessageViewHolder) {
                        ChatAdapter.AudioChatMessageViewHolder holder =
                                (ChatAdapter.AudioChatMessageViewHolder) mView.get().getRecyclerView()
                                        .findViewHolderForAdapterPosition(pos);
                        if (holder != null) {
                            holder.audioStateDone();
                        }
                    }
                }

                @Override
                public void onPlaybackStateChanged(int state) {
                    // State changes pass through unchanged; the int is not read here.
                    callback.onPlaybackStateChanged(state);
                    if (mView.get().getRecyclerView().findViewHolderForAdapterPosition(pos)
                            instanceof ChatAdapter.AudioChatMessageViewHolder) {
                        ChatAdapter.AudioChatMessageViewHolder holder =
                                (ChatAdapter.AudioChatMessageViewHolder) mView.get().getRecyclerView()
                                        .findViewHolderForAdapterPosition(pos);
                        if (holder != null) {
                            holder.audioStateChanged(state);
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    // Errors reach only the caller's callback; no holder is updated.
                    callback.onError(error);
                }

                @Override
                public void onSeekProgress(int progress) {
                    // Seek progress is pushed to the visible holder on each event.
                    callback.onSeekProgress(progress);
                    if (mView.get().getRecyclerView().findViewHolderForAdapterPosition(pos)
                            instanceof ChatAdapter.AudioChatMessageViewHolder) {
                        ChatAdapter.AudioChatMessageViewHolder holder =
                                (ChatAdapter.AudioChatMessageViewHolder) mView.get().getRecyclerView()
                                        .findViewHolderForAdapterPosition(pos);
                        if (holder != null) {
                            holder.audioSetSeekProgress(progress);
                        }
                    }
                }

                @Override
                public void permissionsUnavailable() {
                    callback.permissionsUnavailable();
                }
            });
        }

        @Override
        public void onAvatarClick(int mId, boolean isSelf) {
            // The event name depends on isSelf, and both events carry the same two attributes.
            Answers.getInstance().logCustom(new CustomEvent(isSelf ? "Personal Page Opened" : "User Page Opened")
                    .putCustomAttribute("Where", "Chat Screen")
                    .putCustomAttribute("Context", "Avatar"));
            Intent intent = new Intent(mView.get().getContext(), ProfileActivity.class);
            intent.putExtra(ProfileActivity.IS_PERSONAL, isSelf);
            // Only another user's profile gets USER_ID; the personal page relies on IS_PERSONAL
            // alone.
            if (!isSelf) {
                intent.putExtra(ProfileActivity.USER_ID, mId);
            }
            mView.get().getContext().startActivity(intent);
        }

        @Override
        public void onItemLongClick(final ChatMessage message) {
            // Only TEXT_MESSAGE has a context menu. Every other type matches no case, so a long
            // click on it does nothing.
            switch (message.getType()) {


                case ChatMessage.TEXT_MESSAGE:

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mView.get().getContext());
                    // Inflated with a null parent because the dialog provides the container once
                    // setView is called.
                    View dialogView = mView.get().getContext().getLayoutInflater()
                            .inflate(R.layout.chat_context_menu, null);
                    dialogBuilder.setView(dialogView);

                    // Created before the click listener is attached, so the final reference lets
                    // the listener dismiss this same dialog.
                    final AlertDialog dialog = dialogBuilder.create();

                    LinearLayout copyMessage = (LinearLayout) dialogView.findViewById(R.id.llCopyMessage);
                    copyMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Answers.getInstance().logCustom(new CustomEvent("Copy Message"));
                            // Copies the message's text data, which for text messages is the
                            // message body.
                            MyClipboardManager.copyToClipboard(mView.get().getContext(),
                                    message.getTextData());
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                    break;
            }
        }
    };

    /**
     * The order of steps matters: the weak view is set first, the own id is read before the
     * adapter needs it, and the adapter is installed on the empty list before history is
     * requested.
     */
    public ChatPresenter(ChatViewInterface view, int roomId) {
        mView = new WeakReference<>(view);
        mChatRoomId = roomId;
        mOwnId = mApi.getPersonalManager().getPersonalData().getId();

        mPlayback = new LocalPlayback(mView.get().getContext());
        setupAdapter();
        mHistoryInteractor = new ChatHistoryInteractor(this, roomId);
        mHistoryInteractor.getChatHistory();
    }

    /**
     * Builds a new adapter over whatever list mChatHistory holds now and installs it on the view.
     * With 30 messages it scrolls to position 29; with none it does not scroll.
     */
    private void setupAdapter() {
        mAdapter = new ChatAdapter(mChatHistory, mOwnId, mView.get().getContext());
        mAdapter.setAdapterClickListener(mAdapterClickListener);
        mView.get().setAdapter(mAdapter);
        if (mChatHistory.size() > 0) {
            mView.get().scrollToPosition(mChatHistory.size() - 1);
        }
    }

    /**
     * Live room events; it is subscribed in onResume and unsubscribed in onPause.
     */
    private GroupChatListener mChatListener = new GroupChatListenerAdapter() {
        @Override
        public void onGroupMessageReceived(ChatMessage message) {
            if (message.getRoomId() == mChatRoomId) {
                // contains uses ChatMessage.equals, so a message equal to one already in the list
                // is not added a second time.
                if (!mChatHistory.contains(message)) {
                    // counter is static, so every presenter instance shares it; each newly added
                    // live message increments it.
                    counter++;
                    mChatHistory.add(message);
                    mAdapter.notifyDataSetChanged();
                    // The missed-message bar receives the index of the new last row.
                    mView.get().showMissedMessageBar(mChatHistory.size() - 1);
                    // Received messages are marked seen immediately. The notification path below
                    // does not do this.
                    setMessageStatus(message);
                }
            }
        }

        @Override
        public void onChatMessageStatusSet(int messageId) {
            // The message is re-read from the manager by id, and its room is checked before the
            // list is searched.
            ChatMessage message = mApi.getGroupChatManager().getChatMessage(messageId);
            if (message.getRoomId() == mChatRoomId) {
                int index = mChatHistory.indexOf(message);
                // indexOf returns -1 when the list does not hold the message, and in that case
                // nothing is updated.
                if (index < 0 || index >= mChatHistory.size()) {
                    return;
                }
                // Only the status is copied onto the existing entry, so that entry keeps its
                // identity, which positionOf depends on.
                mChatHistory.get(index).setStatus(message.getStatus());
                mAdapter.notifyItemChanged(index);
            }
        }

        @Override
        public void onChatNotificationReceived(ChatMessage message) {
            if (message.getRoomId() == mChatRoomId) {
                if (!mChatHistory.contains(message)) {
                    counter++;
                    mChatHistory.add(message);
                    mAdapter.notifyDataSetChanged();
                    mView.get().showMissedMessageBar(mChatHistory.size() - 1);
                }
            }
        }
    };

    /**
     * Receives the result of getUnreadHistory, which getUnreadMessages requests.
     */
    private GetChatMessageHistoryListener mGetChatMessageHistoryListener = new GetChatMessageHistoryListener() {
        @Override
        public void onGetChatMessageHistory(List<ChatMessage> history) {
            // Removes from the given list every entry equal to one already shown. For example, if
            // 5 are returned and 2 are already in the list, 3 are appended.
            history.removeAll(mChatHistory);

            if (history.size() > 0) {
                mChatHistory.addAll(history);
                mAdapter.notifyDataSetChanged();
                mView.get().scrollToPosition(mChatHistory.size() - 1);
                // Marks seen across the whole list, not only the newly added messages.
                setBulkAsSeen();
            }

            // If the list still holds fewer than MSG_NUM messages, a page is requested with a null
            // anchor.
            if (mChatHistory.size() < ChatHistoryInteractor.MSG_NUM)
                mHistoryInteractor.pullChatHistory(null, ChatHistoryInteractor.MSG_NUM);
        }

        @Override
        public void onError(ApiError error) {
        }
    };

    /**
     * The local message is built with the current time and added before the send, so it appears at
     * once.
     */
    @Override
    public void sendTextMessage(final int chatRoomId, final int type, final String text) {
        final ChatMessage message = new ChatMessage.Builder(
                chatRoomId,
                mOwnId,
                type,
                text)
                .timestamp(Calendar.getInstance().getTimeInMillis())
                .build();

        mChatHistory.add(message);

        mApi.getGroupChatManager().sendChatMessage(message, new SendChatMessageListener() {
            @Override
            public void onSendChatMessageResponse(ChatMessage response) {
                // The shown entry is found with equals(), so the response has to compare equal to
                // the message added before sending. A list reloaded meanwhile may not hold it.
                int index = mChatHistory.indexOf(response);
                if (index >= 0) {
                    mChatHistory.set(index, response);
                    mAdapter.notifyItemChanged(index);
                }
            }

            @Override
            public void onError(ApiError result) {
            }
        });

        // The send sound plays without waiting for the server response.
        if (SettingsManager.isOutgoingMessageSoundEnabled()) {
            SoundHelper.playSendSound(mView.get().getContext());
        }

        // A full refresh and a scroll to the new last row follow the send call, since the response
        // callback may arrive later.
        mAdapter.notifyDataSetChanged();
        mView.get().scrollToPosition(mChatHistory.size() - 1);
        mView.get().clearChatMessageTextInput();
    }

    /**
     * Presence updates are subscribed and unsubscribed together with chat, but the handler does
     * nothing.
     */
    private PresenceListener mPresenceListener = new PresenceListenerAdapter() {

        @Override
        public void onPresenceStatusUpdate(Presence presence) {
        }
    };

    public static int counter = 0;

    /**
     * The placeholder starts as STATE_IN_PROGRESS with null text data; the text data becomes the
     * file id once the upload succeeds.
     */
    @Override
    public void sendImageMessage(final int chatRoomId, final String filepath) {
        final ChatMessage imageMessage = new ChatMessage.Builder(
                chatRoomId,
                mOwnId,
                ChatMessage.IMAGE_MESSAGE,
                null)
                .timestamp(Calendar.getInstance().getTimeInMillis())
                .state(ChatMessage.STATE_IN_PROGRESS)
                .build();

        mChatHistory.add(imageMessage);
        // Later upload and send callbacks look the row up again, as the list may have changed by
        // then.
        mAdapter.notifyItemInserted(positionOf(imageMessage));
        mView.get().scrollToPosition(mChatHistory.size() - 1);

        // Uploaded as image/png whatever the source file is.
        mApi.getFileStorageManager().uploadFile(filepath, "image/png", new FileStorageUploadCallback() {
            @Override
            public void onSuccess(final int fileId) {
                Log.d(TAG, "onSuccess() called with: fileId = [" + fileId + "]");
                // Unlike the audio and video paths, the image path creates the storage directory
                // if it is missing.
                File mediaStorageDir = new File(ImageProviderHelper.APP_IMAGE_STORAGE);
                if (!mediaStorageDir.exists()) {
                    mediaStorageDir.mkdirs();
                }
                // The name fileId + ".png" matches the file that messageStatusFix looks for on
                // reload.
                File dst = new File(mediaStorageDir, fileId + ".png");
                // A failed copy only skips the log line and the message is still sent. On the next
                // reload messageStatusFix would find no file and set STATE_INITIAL.
                if (copy(new File(filepath), dst)) {
                    Log.d(TAG, "onSuccess: file copy successful");
                }
                // The upload callbacks post to the main thread because RecyclerView adapter
                // notifications have to run there; the screen may be gone by then.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The file id is stored as the message text; it serves as both the server
                        // reference and the local file name.
                        imageMessage.setTextData(String.valueOf(fileId));
                        imageMessage.setState(ChatMessage.STATE_DONE);
                        // The position is searched for again inside the post because the list may
                        // have been replaced since the upload began.
                        int position = positionOf(imageMessage);
                        if (position >= 0)
                            mAdapter.notifyItemChanged(position);
                        mApi.getGroupChatManager().sendChatMessage(imageMessage, new SendChatMessageListener() {
                            @Override
                            public void onSendChatMessageResponse(ChatMessage chatMessage) {
                                // The server response replaces the local entry, found by the id
                                // the send gave it, keeping the state at 2 set before sending.
                                chatMessage.setState(ChatMessage.STATE_DONE);
                                // indexOf uses equals, unlike positionOf, which matches the same
                                // object.
                                int index = mChatHistory.indexOf(chatMessage);
                                if (index >= 0) {
                                    mChatHistory.set(index, chatMessage);
                                    mAdapter.notifyItemChanged(index);
                                }
                            }

                            @Override
                            public void onError(ApiError result) {
                            }
                        });

                        // The view may be gone by the time this post runs, so it is checked before
                        // any use.
                        if (SettingsManager.isOutgoingMessageSoundEnabled() && mView.get() != null) {
                            SoundHelper.playSendSound(mView.get().getContext());
                        }
                        // This full refresh follows the single-item update above.
                        mAdapter.notifyDataSetChanged();
                        if (mView.get() != null)
                            mView.get().scrollToPosition(mChatHistory.size() - 1);
                    }
                });
            }

            @Override
            public void onProgress(int progress) {
                Log.d(TAG, "onProgress() called with: progress = [" + progress + "]");
                // Progress is stored on the message object before the post, so a row bound later
                // still shows the newest value.
                imageMessage.setProgress(progress);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        int position = positionOf(imageMessage);
                        if (position >= 0)
                            mAdapter.notifyItemChanged(position);
                    }
                });
            }

            @Override
            public void onError(ApiError error) {
                Log.d(TAG, "onError() called with: error = [" + error.toString() + "]");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // -1 if a history reload has already dropped the placeholder, in which
                        // case nothing is removed.
                        int position = positionOf(imageMessage);
                        if (position >= 0) {
                            mChatHistory.remove(position);
                            mAdapter.notifyItemRemoved(position);
                        }
                    }
                });
            }
        });

    }

    /**
     * Follows the same flow as images, except that upload progress is not shown and the stored
     * file comes from a fixed temp name rather than filepath.
     */
    @Override
    public void sendAudioMessage(final int chatRoomId, final String filepath) {
        final ChatMessage audioMessage = new ChatMessage.Builder(
                chatRoomId,
                mOwnId,
                ChatMessage.AUDIO_MESSAGE,
                null)
                .timestamp(Calendar.getInstance().getTimeInMillis())
                .state(ChatMessage.STATE_IN_PROGRESS)
                .build();

        mChatHistory.add(audioMessage);
        mAdapter.notifyItemInserted(positionOf(audioMessage));
        mView.get().scrollToPosition(mChatHistory.size() - 1);

        // Uploaded as audio/mp4.
        mApi.getFileStorageManager().uploadFile(filepath, "audio/mp4", new FileStorageUploadCallback() {
            @Override
            public void onSuccess(final int fileId) {
                Log.d(TAG, "onSuccess() called with: fileId = [" + fileId + "]");
                File mediaStorageDir = new File(AudioProviderHelper.APP_AUDIO_STORAGE);
                // Nothing is moved when the storage directory does not exist, and the directory is
                // not created here.
                if (mediaStorageDir.exists()) {
                    // The source is the fixed temp.m4a in audio storage, not the filepath
                    // argument. The boolean from renameTo is ignored, and if the file keeps its
                    // temp name, a reload marks the message STATE_INITIAL.
                    File src = new File(AudioProviderHelper.APP_AUDIO_STORAGE, "temp.m4a");
                    // Named fileId + ".m4a", which matches what messageStatusFix checks.
                    File dst = new File(mediaStorageDir, fileId + ".m4a");
                    if (src.exists()) {
                        src.renameTo(dst);
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        audioMessage.setTextData(String.valueOf(fileId));
                        audioMessage.setState(ChatMessage.STATE_DONE);
                        int position = positionOf(audioMessage);
                        if (position >= 0)
                            mAdapter.notifyItemChanged(position);
                        mApi.getGroupChatManager().sendChatMessage(audioMessage, new SendChatMessageListener() {
                            @Override
                            public void onSendChatMessageResponse(ChatMessage chatMessage) {
                                chatMessage.setState(ChatMessage.STATE_DONE);
                                int index = mChatHistory.indexOf(chatMessage);
                                if (index >= 0) {
                                    mChatHistory.set(index, chatMessage);
                                    mAdapter.notifyItemChanged(index);
                                }
                            }

                            @Override
                            public void onError(ApiError result) {
                            }
                        });
                        if (SettingsManager.isOutgoingMessageSoundEnabled() && mView.get() != null) {
                            SoundHelper.playSendSound(mView.get().getContext());
                        }
                        mAdapter.notifyDataSetChanged();
                        if (mView.get() != null)
                            mView.get().scrollToPosition(mChatHistory.size() - 1);
                    }
                });
            }

            // Progress is only logged, so the audio row does not change during the upload.
            @Override
            public void onProgress(int progress) {
                Log.d(TAG, "onProgress() called with: progress = [" + progress + "]");
            }

            @Override
            public void onError(ApiError error) {
                Log.d(TAG, "onError() called with: error = [" + error + "]");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        int position = positionOf(audioMessage);
                        if (position >= 0) {
                            mChatHistory.remove(position);
                            mAdapter.notifyItemRemoved(position);
                        }
                    }
                });
            }
        });
    }

    /**
     * Same flow as images, but on success the chosen file itself is moved into video storage.
     */
    @Override
    public void sendVideoMessage(final int chatRoomId, final String filePath) {
        final ChatMessage videoMessage = new ChatMessage.Builder(
                chatRoomId,
                mOwnId,
                ChatMessage.VIDEO_MESSAGE,
                null)
                .timestamp(Calendar.getInstance().getTimeInMillis())
                .state(ChatMessage.STATE_IN_PROGRESS)
                .build();

        mChatHistory.add(videoMessage);
        mAdapter.notifyItemInserted(positionOf(videoMessage));
        mView.get().scrollToPosition(mChatHistory.size() - 1);

        // Uploaded as video/mpeg, while the local copy is saved with the .mp4 name that
        // messageStatusFix expects.
        mApi.getFileStorageManager().uploadFile(filePath, "video/mpeg", new FileStorageUploadCallback() {
            @Override
            public void onSuccess(final int fileId) {
                Log.d(TAG, "onSuccess() called with: fileId = [" + fileId + "]");
                File mediaStorageDir = new File(VideoProviderHelper.APP_VIDEO_STORAGE);
                if (mediaStorageDir.exists()) {
                    // renameTo moves the file, so after a successful rename nothing remains at
                    // filePath.
                    File src = new File(filePath);
                    File dst = new File(mediaStorageDir, fileId + ".mp4");
                    if (src.exists()) {
                        src.renameTo(dst);
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        videoMessage.setTextData(String.valueOf(fileId));
                        videoMessage.setState(ChatMessage.STATE_DONE);
                        int position = positionOf(videoMessage);
                        if (position >= 0)
                            mAdapter.notifyItemChanged(position);
                        mApi.getGroupChatManager().sendChatMessage(videoMessage, new SendChatMessageListener() {
                            @Override
                            public void onSendChatMessageResponse(ChatMessage chatMessage) {
                                chatMessage.setState(ChatMessage.STATE_DONE);
                                int index = mChatHistory.indexOf(chatMessage);
                                if (index >= 0) {
                                    mChatHistory.set(index, chatMessage);
                                    mAdapter.notifyItemChanged(index);
                                }
                            }

                            @Override
                            public void onError(ApiError result) {
                            }
                        });
                        if (SettingsManager.isOutgoingMessageSoundEnabled() && mView.get() != null) {
                            SoundHelper.playSendSound(mView.get().getContext());
                        }
                        mAdapter.notifyDataSetChanged();
                        if (mView.get() != null)
                            mView.get().scrollToPosition(mChatHistory.size() - 1);
                    }
                });
            }

            @Override
            public void onProgress(int progress) {
                Log.d(TAG, "onProgress() called with: progress = [" + progress + "]");
                // As with images, progress is stored before the post so a later bind sees it.
                videoMessage.setProgress(progress);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        int position = positionOf(videoMessage);
                        if (position >= 0)
                            mAdapter.notifyItemChanged(position);
                    }
                });
            }

            @Override
            public void onError(ApiError error) {
                Log.d(TAG, "onError() called with: error = [" + error + "]");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        int position = positionOf(videoMessage);
                        if (position >= 0) {
                            mChatHistory.remove(position);
                            mAdapter.notifyItemRemoved(position);
                        }
                    }
                });
            }
        });
    }


    /**
     * Returns true only when the whole transfer finishes. Any IOException is swallowed and gives
     * false; the streams are closed either way.
     */
    public boolean copy(File src, File dst) {
        boolean success = false;
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            // The byte count that transferTo returns is not read; success is set once the call
            // returns without an exception.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            success = true;
        } catch (IOException e) {

        }
        return success;
    }

    /**
     * The position of this very message in the shown list, or -1 when the list no longer holds it.
     * Placeholders not yet sent all have the id 0, which equals() compares.
     */
    private int positionOf(ChatMessage message) {
        for (int i = 0; i < mChatHistory.size(); i++) {
            // Compares with == instead of equals. For example, in a list of [A, B, P] where A
            // equals P, searching for P still returns 2.
            if (mChatHistory.get(i) == message) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Appends one message and scrolls to it, without the duplicate check or seen marking the
     * listener paths use.
     */
    private void handleWithMessages(ChatMessage chatMessage) {
        mChatHistory.add(chatMessage);
        mAdapter.notifyDataSetChanged();
        mView.get().scrollToPosition(mChatHistory.size() - 1);
    }

    /**
     * Sends one seen request for each message from another user whose status is DELIVERED or SENT.
     * It runs on resume, on history load and on unread load, and a message whose earlier request
     * has not come back yet may be requested again.
     */
    private void setBulkAsSeen() {
        for (ChatMessage cm : mChatHistory) {
            if (cm.getSenderId() != mOwnId) {
                if (cm.getStatus() == ChatMessage.DELIVERED_STATUS || cm.getStatus() == ChatMessage.SENT_STATUS) {
                    setMessageStatus(cm);
                }
            }
        }
    }

    /**
     * Asks the manager to set SEEN_STATUS. Unlike onChatMessageStatusSet, the callback does not
     * notify the adapter, so the new status shows at the next refresh.
     */
    private void setMessageStatus(final ChatMessage message) {
        mApi.getGroupChatManager().setChatMessageStatus(message.getMessageId(),
                ChatMessage.SEEN_STATUS,
                new ChatMessageStatusListener() {
                    @Override
                    public void onStatusSet(int id) {
                        // This local shadows the parameter; the status is read fresh from the
                        // manager by the returned id.
                        ChatMessage message = mApi.getGroupChatManager().getChatMessage(id);
                        if (message.getRoomId() == mChatRoomId) {
                            int index = mChatHistory.indexOf(message);
                            if (index < 0 || index >= mChatHistory.size()) {
                                return;
                            }
                            mChatHistory.get(index).setStatus(message.getStatus());
                        }
                    }

                    @Override
                    public void onError(ApiError result) {
                    }
                });
    }

    @Override
    public void onResume() {
        // Subscribing here and unsubscribing in onPause means live messages and presence are only
        // received while the screen is in front.
        mApi.getGroupChatManager().subscribe(mChatListener);
        mApi.getPresenceManager().subscribe(mPresenceListener);
        // Clears the chat notification and records this room as current; onPause sets the current
        // room back to 0.
        NotificationHelper.stop(NotificationHelper.NotificationId.NOTIFICATION_CHAT);
        NotificationHelper.setCurrentRoomId(mChatRoomId);
        // Any playback left from before the pause is stopped when the screen returns.
        if (mPlayback != null)
            mPlayback.stop(false);
        // Messages that arrived while the screen was away are marked seen, and the whole list is
        // redrawn.
        setBulkAsSeen();
        if(mView.get().getRecyclerView().getAdapter() != null)
            mView.get().getRecyclerView().getAdapter().notifyDataSetChanged();

    }

    @Override
    public void onPause() {
        mApi.getGroupChatManager().unsubscribe(mChatListener);
        mApi.getPresenceManager().unsubscribe(mPresenceListener);
        // 0 is the value that leaves no room marked as current.
        NotificationHelper.setCurrentRoomId(0);
        if (mPlayback != null)
            mPlayback.stop(false);
    }

    /**
     * Fetches a page older than the first entry in the list. An empty list falls back to a full
     * history request instead.
     */
    @Override
    public void pullChatHistory() {
        if (mHistoryInteractor != null) {
            if (mChatHistory.size() > 0)
                mHistoryInteractor.pullChatHistory(mChatHistory.get(0).getMessageId(), ChatHistoryInteractor.MSG_NUM);
            else
                mHistoryInteractor.getChatHistory();
        }
    }

    @Override
    public void pullRecentChatHistory() {
        // The interactor's check returns the new messages directly. They are appended without the
        // duplicate check or seen marking.
        List<ChatMessage> newMessages = mHistoryInteractor.checkForMessages(mChatHistory);

        if (newMessages.size() > 0) {
            mChatHistory.addAll(newMessages);
            mAdapter.notifyDataSetChanged();
            mView.get().scrollToPosition(mChatHistory.size() - 1);
        }
    }

    /**
     * The returned list replaces mChatHistory as a new object, so the adapter is rebuilt on it. If
     * a swipe refresh is running, it is stopped and the scroll target keeps the reader's place.
     */
    @Override
    public void onChatHistoryResponse(List<ChatMessage> list) {
        if (mView.get().getSwipeRefreshLayout().isRefreshing()) {
            mView.get().getSwipeRefreshLayout().setRefreshing(false);
            // Must run before the reassignment below, because it compares the old list's size with
            // the new one.
            currentScrollPosition(list);
            mChatHistory = messageStatusFix(list);
        } else {
            mChatHistory = messageStatusFix(list);
            // Scrolls to the newest message. An empty response gives -1.
            currentScrollPosition = mChatHistory.size() - 1;
        }
        setBulkAsSeen();
        setupAdapter();

        // setupAdapter has already scrolled to the last row; this call overrides that with the
        // computed target.
        mView.get().scrollToPosition(currentScrollPosition);
    }

    @Override
    public void onChatHistoryError(ApiError error) {
        // An error only stops the refresh indicator; the current list stays as it is.
        if (mView.get().getSwipeRefreshLayout().isRefreshing()) {
            mView.get().getSwipeRefreshLayout().setRefreshing(false);
        }
    }

    /**
     * With 20 messages shown and 50 returned, the target is 50 - 20 - 1 = 29. If the 30 older
     * messages sit in front of the old 20, row 29 is the last added one, just above the old first
     * row. Equal sizes give 0, and an empty old list gives the last index.
     */
    private void currentScrollPosition(List<ChatMessage> list) {
        if (mChatHistory.size() > 0) {
            if (mChatHistory.size() == list.size()) {
                currentScrollPosition = 0;
            } else {
                currentScrollPosition = list.size() - mChatHistory.size() - 1;
            }
        } else {
            currentScrollPosition = list.size() - 1;
        }
    }

    /**
     * Changes the given list in place and returns it. Each image, audio or video message gets
     * STATE_DONE if a local file named after its text data exists, and STATE_INITIAL otherwise;
     * other types keep their state. For example, an image with text data "42" looks for 42.png in
     * image storage.
     */
    private List<ChatMessage> messageStatusFix(List<ChatMessage> list) {

        for (ChatMessage cm : list) {
            if (cm.getType() == ChatMessage.IMAGE_MESSAGE) {
                File file = new File(ImageProviderHelper.APP_IMAGE_STORAGE, cm.getTextData() + ".png");
                if (file.exists()) {
                    cm.setState(ChatMessage.STATE_DONE);
                } else {
                    cm.setState(ChatMessage.STATE_INITIAL);
                }

            } else if (cm.getType() == ChatMessage.AUDIO_MESSAGE) {
                File file = new File(AudioProviderHelper.APP_AUDIO_STORAGE, cm.getTextData() + ".m4a");
                if (file.exists()) {
                    cm.setState(ChatMessage.STATE_DONE);
                } else {
                    cm.setState(ChatMessage.STATE_INITIAL);
                }

            } else if (cm.getType() == ChatMessage.VIDEO_MESSAGE) {
                File file = new File(VideoProviderHelper.APP_VIDEO_STORAGE, cm.getTextData() + ".mp4");
                if (file.exists()) {
                    cm.setState(ChatMessage.STATE_DONE);
                } else {
                    cm.setState(ChatMessage.STATE_INITIAL);
                }
            }
        }
        return list;
    }

    /**
     * Builds a new list with a TEXT_MESSAGE_DIVIDER entry, carrying the dd/MM/yyyy string, before
     * each message whose day differs from the previous one. Messages from day A, day A and day B
     * give [divider A, m1, m2, divider B, m3]. Because each message is compared only with the one
     * before it, the input must be in time order.
     */
    private List<ChatMessage> sortWithDateDividers(List<ChatMessage> list) {
        List<ChatMessage> mChatMessages = new ArrayList<>();
        String mLastDate = null;
        for (ChatMessage model : list) {
            String modelDate = Util.getFormattedDateFromTimestamp(model.getTimestamp(), "dd/MM/yyyy");
            if (mLastDate == null || !mLastDate.equals(modelDate)) {
                mLastDate = modelDate;
                // The divider is given this room and the own id as sender, and its text is the
                // date string.
                ChatMessage mDividerMessage = new ChatMessage.Builder(
                        mChatRoomId,
                        mOwnId,
                        ChatMessage.TEXT_MESSAGE_DIVIDER,
                        mLastDate)
                        .build();

                mChatMessages.add(mDividerMessage);
                mChatMessages.add(model);
            } else {
                mChatMessages.add(model);
            }
        }
        return mChatMessages;
    }

    /**
     * When the list is not empty, asks for messages after the id of the newest entry and hands
     * them to mGetChatMessageHistoryListener. An empty list requests a page with a null anchor
     * instead.
     */
    @Override
    public void getUnreadMessages() {
        if (mChatHistory.size() > 0) {
            int id = mChatHistory.get(mChatHistory.size() - 1).getMessageId();
            mHistoryInteractor.getUnreadHistory(mGetChatMessageHistoryListener, mChatRoomId, id);
        } else if (mChatHistory.size() == 0) {
            mHistoryInteractor.pullChatHistory(null, ChatHistoryInteractor.MSG_NUM);
        }
    }
}
