/*
 * Shows a conversation as a RecyclerView list, picking a row layout from each message's type and
 * from whether its sender id equals the owner's uid. getItemViewType maps a message to an
 * ItemTypes code, onCreateViewHolder turns that code into a holder, and onBindViewHolder hands the
 * message and its position to that holder's bind. Media rows keep their download and playback
 * state on the ChatMessage itself: a tap starts a storage-permission check, then a download
 * through the library's file storage manager, and each callback writes the new state into the
 * message and rebinds the row on the main thread. Date headers come from comparing each row's day
 * string with the row above it, and audio playback is handed to the registered
 * AdapterClickListener.
 */
package io.summa.coligo.messenger.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import io.summa.coligo.messenger.R;
import io.summa.coligo.messenger.service.LibService;
import io.summa.coligo.messenger.ui.activity.MediaActivity;
import io.summa.coligo.messenger.utils.glide.GlideApp;
import io.summa.coligo.messenger.views.RoundedTransformation;
import io.summa.lib.Api;
import io.summa.lib.filestorage.FileStorageDownloadCallback;
import io.summa.lib.helper.ApiError;
import io.summa.lib.helper.PresenceController;
import io.summa.lib.model.realm.ChatMessage;
import io.summa.lib.utils.CustomInitialDrawable;
import io.summa.lib.utils.Util;
import io.summa.lib.utils.localplayback.LocalPlaybackCallback;
import io.summa.lib.utils.mediaprovider.AudioProviderHelper;
import io.summa.lib.utils.mediaprovider.ImageProviderHelper;
import io.summa.lib.utils.mediaprovider.VideoProviderHelper;
import io.summa.lib.view.PresenceImageView;
import io.summa.summoji.ui.SummojiTextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.WeakHashMap;

/**
 * The list given to the constructor is kept by reference, so any change a caller makes to it shows
 * up in getItemCount and in binding. The caller still has to call the adapter's notify methods
 * after such a change.
 */
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = "ChatAdapter";
    /**
     * One formatter is shared by every adapter instance. It uses a 24-hour clock, so a message
     * sent at 2:05 pm shows as 14:05.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
    private Activity mActivity;
    private List<ChatMessage> mData;
    private final int mOwnUid;
    /**
     * Stays null until setAdapterClickListener is called. handleAudioPlayback does nothing while
     * it is null.
     */
    private AdapterClickListener mAdapterClickListener;
    /**
     * Built once in the constructor from the owner's first name. It is used as both the
     * placeholder and the error drawable for the owner's avatar.
     */
    private CustomInitialDrawable mPersonalInitials = null;
    /**
     * Caches one initials drawable per sender id, so a sender's drawable is not rebuilt on every
     * bind. Weak keys let the garbage collector drop an entry, and getSenderInitials then builds
     * it again on the next lookup.
     */
    private WeakHashMap<Integer, CustomInitialDrawable> mSenderInitials = new WeakHashMap<>();
    /**
     * Applied to every image, video and location thumbnail. The order matters: the bitmap is
     * center-cropped first, and only then are its corners rounded.
     */
    private MultiTransformation<Bitmap> mTransformations;

    /**
     * The suppression covers the generic varargs array created when MultiTransformation is given
     * its Transformation<Bitmap> arguments.
     */
    @SuppressWarnings("unchecked")
    public ChatAdapter(final List<ChatMessage> data, final int ownUid, Activity activity) {
        mActivity = activity;
        mData = data;
        mOwnUid = ownUid;
        // Reads the owner's personal data through LibService, so the library API instance must be
        // ready before this adapter is built.
        mPersonalInitials = getPersonalInitials();
        mTransformations = new MultiTransformation<>(new CenterCrop(), new RoundedTransformation(mActivity, 7, 0, RoundedTransformation.CornerType.ALL));
    }

    /**
     * Must be called before the user taps a text row, an avatar or an audio control. Those
     * handlers call the listener through this field.
     */
    public void setAdapterClickListener(AdapterClickListener listener) {
        mAdapterClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // Divider and notification messages count as rows here like any other message, so the
        // count always equals the list size.
        return mData.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is taken from the parent's context so rows pick up that context's theme.
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        BaseViewHolder holder;
        // Each sent and received pair shares one holder class and differs only in its outer layout
        // (chat_message_send or chat_message_receive). The holder then inflates its own content
        // into that layout's content holder.
        switch (viewType) {
            case ItemTypes.TYPE_DIVIDER: {
                holder = new ChatMessageDividerHolder(inflater.inflate(R.layout.divider_chat, parent, false));
                break;
            }
            case ItemTypes.TYPE_SENT_TEXT: {
                holder = new TextChatMessageViewHolder(inflater.inflate(R.layout.chat_message_send, parent, false));
                break;
            }
            case ItemTypes.TYPE_SENT_IMAGE: {
                holder = new ImageChatMessageViewHolder(inflater.inflate(R.layout.chat_message_send, parent, false));
                break;
            }
            case ItemTypes.TYPE_SENT_AUDIO: {
                holder = new AudioChatMessageViewHolder(inflater.inflate(R.layout.chat_message_send, parent, false));
                break;
            }
            case ItemTypes.TYPE_SENT_VIDEO: {
                holder = new VideoChatMessageViewHolder(inflater.inflate(R.layout.chat_message_send, parent, false));
                break;
            }
            case ItemTypes.TYPE_SENT_LOCATION: {
                holder = new LocationChatMessageViewHolder(inflater.inflate(R.layout.chat_message_send, parent, false));
                break;
            }
            case ItemTypes.TYPE_RECEIVED_TEXT: {
                holder = new TextChatMessageViewHolder(inflater.inflate(R.layout.chat_message_receive, parent, false));
                break;
            }
            case ItemTypes.TYPE_RECEIVED_IMAGE: {
                holder = new ImageChatMessageViewHolder(inflater.inflate(R.layout.chat_message_receive, parent, false));
                break;
            }
            case ItemTypes.TYPE_RECEIVED_AUDIO: {
                holder = new AudioChatMessageViewHolder(inflater.inflate(R.layout.chat_message_receive, parent, false));
                break;
            }
            case ItemTypes.TYPE_RECEIVED_VIDEO: {
                holder = new VideoChatMessageViewHolder(inflater.inflate(R.layout.chat_message_receive, parent, false));
                break;
            }
            case ItemTypes.TYPE_RECEIVED_LOCATION: {
                holder = new LocationChatMessageViewHolder(inflater.inflate(R.layout.chat_message_receive, parent, false));
                break;
            }
            case ItemTypes.TYPE_NOTIFICATION: {
                holder = new ChatNotificationViewHolder(inflater.inflate(R.layout.chat_message_notification, parent, false));
                break;
            }
            // TYPE_UNKNOWN (-1), and any code not listed above, gets an empty row whose bind does
            // nothing, so unsupported messages take up a row but show nothing.
            default: {
                holder = new ChatNoViewHolder(inflater.inflate(R.layout.chat_no_view, parent, false));
            }
        }
        return holder;
    }

    /**
     * The cast to BaseViewHolder holds because onCreateViewHolder only ever creates BaseViewHolder
     * subclasses. The position is passed on so the holder can look at the row above it and report
     * back which row changed.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((BaseViewHolder) holder).bind(mData.get(position), position);
    }

    @Override
    public int getItemViewType(int position) {
        // Worked example with an owner uid of 42: an IMAGE_MESSAGE from sender 42 gives
        // TYPE_SENT_IMAGE (2), and the same message from sender 7 gives TYPE_RECEIVED_IMAGE (7).
        int viewType;
        ChatMessage item = mData.get(position);
        boolean direction;

        // direction is true only for the owner's own messages. It selects the sent variant of each
        // content type.
        if (item.getSenderId() == mOwnUid)
            direction = true;
        else
            direction = false;

        switch (item.getType()) {
            case ChatMessage.TEXT_MESSAGE:
                viewType = direction ? ItemTypes.TYPE_SENT_TEXT : ItemTypes.TYPE_RECEIVED_TEXT;
                break;
            case ChatMessage.IMAGE_MESSAGE:
                viewType = direction ? ItemTypes.TYPE_SENT_IMAGE : ItemTypes.TYPE_RECEIVED_IMAGE;
                break;
            case ChatMessage.AUDIO_MESSAGE:
                viewType = direction ? ItemTypes.TYPE_SENT_AUDIO : ItemTypes.TYPE_RECEIVED_AUDIO;
                break;
            case ChatMessage.VIDEO_MESSAGE:
                viewType = direction ? ItemTypes.TYPE_SENT_VIDEO : ItemTypes.TYPE_RECEIVED_VIDEO;
                break;
            case ChatMessage.LOCATION_MESSAGE:
                viewType = direction ? ItemTypes.TYPE_SENT_LOCATION : ItemTypes.TYPE_RECEIVED_LOCATION;
                break;
            // The create, join and left events all share one notification row, with no sent or
            // received split.
            case ChatMessage.USER_CREATE_MESSAGE:
            case ChatMessage.USER_JOIN_MESSAGE:
            case ChatMessage.USER_LEFT_MESSAGE:
                viewType = ItemTypes.TYPE_NOTIFICATION;
                break;
            // A divider message becomes a row of its own, separate from the per-row date separator
            // that content and notification rows draw.
            case ChatMessage.TEXT_MESSAGE_DIVIDER:
                viewType = ItemTypes.TYPE_DIVIDER;
                break;
            // Unknown message types map to TYPE_UNKNOWN, which onCreateViewHolder turns into an
            // empty row.
            default:
                viewType = ItemTypes.TYPE_UNKNOWN;
        }

        return viewType;
    }

    /**
     * Declared as an inner, non-static class so every holder can reach adapter state such as
     * mData, mActivity and the listener. bind receives the adapter position, which the separator
     * logic and the download callbacks use.
     */
    abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        BaseViewHolder(View itemView) {
            super(itemView);
        }

        abstract void bind(ChatMessage message, int position);
    }

    /**
     * The separator is always shown on the first row. After that it appears only when this row's
     * date string differs from the previous row's, so a run of messages from one day gets a single
     * header. The previous row may be a divider or a notification.
     */
    private void setupDateSeparator(TextView datesView, ChatMessage currentMessage, int position) {
        long currentTimeStamp = currentMessage.getTimestamp();
        // "Now" is cut to whole seconds before it is turned into a date: 1,700,000,123,456 becomes
        // 1,700,000,123,000. Message timestamps are compared against this value only as dd/MM/yyyy
        // strings.
        long todayTimeStamp = (System.currentTimeMillis() / 1000) * 1000;
        String todayDateString = Util.getFormattedDateFromTimestamp(todayTimeStamp, "dd/MM/yyyy");
        String currentDateString = Util.getFormattedDateFromTimestamp(currentTimeStamp, "dd/MM/yyyy");

        // Row 0 has no previous message to compare with, so it always shows a header.
        if (position < 1) {
            datesView.setVisibility(View.VISIBLE);
            datesView.setText(resolveSeparatorText(currentDateString, todayDateString, todayTimeStamp));
        } else {
            // The previous row is read straight from mData. Two messages a minute apart on either
            // side of midnight give different dd/MM/yyyy strings, so the later one gets a header.
            long previousTimeStamp = mData.get(position - 1).getTimestamp();
            String previousDateString = Util.getFormattedDateFromTimestamp(previousTimeStamp, "dd/MM/yyyy");

            // Both branches set the visibility explicitly because holders are recycled and may
            // still carry the last row's state. GONE also removes the header's space from the
            // layout.
            if (currentDateString.equals(previousDateString))
                datesView.setVisibility(View.GONE);
            else {
                datesView.setVisibility(View.VISIBLE);
                datesView.setText(resolveSeparatorText(currentDateString, todayDateString, todayTimeStamp));
            }
        }
    }

    /**
     * Today's string becomes the "today" text. A string equal to the day of now minus
     * DAY_IN_MILLIS (86,400,000 ms) becomes "yesterday". Any other day is returned unchanged as
     * dd/MM/yyyy. The labels are read through Api.getContext(), not through the activity.
     */
    private String resolveSeparatorText(String currentDateString, String todayDateString, long todayTimeStamp) {
        if (currentDateString.equals(todayDateString))
            currentDateString = Api.getContext().getString(R.string.today);
        else if (currentDateString.equals(Util.getFormattedDateFromTimestamp(todayTimeStamp - DateUtils.DAY_IN_MILLIS, "dd/MM/yyyy"))) {
            currentDateString = Api.getContext().getString(R.string.yesterday);
        }
        return currentDateString;
    }

    /**
     * The message text is used twice, once as the geo location and once as the query. If no
     * installed activity resolves the intent, nothing happens and the user sees no message.
     */
    private void startMaps(ChatMessage item) {
        // Create a Uri from an intent string. Use the result to create an Intent.
        Uri gmmIntentUri = Uri.parse("geo:" + item.getTextData() + "?q=" + item.getTextData());
        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Make the Intent explicit by setting the Google Maps package
        mapIntent.setPackage("com.google.android.apps.maps");
        // Attempt to start an activity that can handle the Intent
        if (mapIntent.resolveActivity(mActivity.getPackageManager()) != null) {
            mActivity.startActivity(mapIntent);
        }
    }

    /**
     * Reads the owner's first name from the library's personal data and builds a round initials
     * drawable with the full-name option set.
     */
    private CustomInitialDrawable getPersonalInitials() {
        // The builder's config block must be closed with endConfig before buildRound produces the
        // drawable.
        CustomInitialDrawable initialDrawable = CustomInitialDrawable.builder()
                .startConfig()
                .isFullName()
                .endConfig()
                .buildRound(LibService.getApiInstance().getPersonalManager().getPersonalData().getFirstName());
        return initialDrawable;
    }

    /**
     * The first lookup for a sender builds the drawable from roster data and stores it, and later
     * lookups reuse it. For example, the first bind of sender 7 builds the drawable, and a second
     * bind returns the same instance.
     */
    private CustomInitialDrawable getSenderInitials(int id) {
        if (mSenderInitials.get(id) == null) {
            CustomInitialDrawable initialDrawable = CustomInitialDrawable.builder()
                    .startConfig()
                    .isFullName()
                    .endConfig()
                    .buildRound(LibService.getApiInstance().getRosterManager().getUserDataById(id).getFirstName());
            mSenderInitials.put(id, initialDrawable);
        }
        // The result is read back from the map, not returned from the local variable, so a cached
        // and a freshly built drawable follow the same path.
        return mSenderInitials.get(id);
    }

    /**
     * Downloads the file behind a media message. The message text must parse as an integer file
     * id. Folder and extension choose where the file is stored, and the holders later look for it
     * as the message text plus that extension. If a permission request is already running, the tap
     * is ignored.
     */
    private void downloadFile(final ChatMessage message, final int position, final String folder, final String extension) {
        // Skip if a permission request is already running
        if (!Dexter.isRequestOngoing()) {
            Dexter.checkPermissions(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    // check if all permissions are granted
                    if (report.areAllPermissionsGranted()) {
                        // downloading
                        message.setState(ChatMessage.STATE_IN_PROGRESS);
                        // The rebind shows the progress view right away, before the library
                        // reports any progress.
                        notifyItemChanged(position);

                        // Integer.parseInt throws NumberFormatException if the message text is not
                        // a plain integer. The three callbacks then move the message to done,
                        // update its progress, or return it to initial.
                        LibService.getApiInstance().getFileStorageManager().downloadFile(Integer.parseInt(message.getTextData()), folder, extension, new FileStorageDownloadCallback() {
                            @Override
                            public void onSuccess(final File downloadedFile) {
                                Log.d(TAG, "onSuccess() called with: downloadedFile = [" + downloadedFile + "]");
                                // Each callback posts its work to the main looper, so the message
                                // field change and notifyItemChanged both run on the main thread,
                                // where RecyclerView expects adapter notifications.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // downloaded
                                        message.setState(ChatMessage.STATE_DONE);
                                        notifyItemChanged(position);
                                    }
                                });
                            }

                            @Override
                            public void onProgress(final int progress) {
                                Log.d(TAG, "onProgress() called with: progress = [" + progress + "]");
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The progress value is stored on the message and drawn by
                                        // the image and video holders in their progress ring. The
                                        // audio holder shows only the download icon while a
                                        // download runs.
                                        message.setProgress(progress);
                                        notifyItemChanged(position);
                                    }
                                });
                            }

                            @Override
                            public void onError(ApiError aError) {
                                Log.d(TAG, "onError() called with: error = [" + aError + "]");
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // not downloaded: the download can be tried again
                                        message.setState(ChatMessage.STATE_INITIAL);
                                        notifyItemChanged(position);
                                    }
                                });
                            }
                        });
                    } // Some permission is denied.
                    else {
                        // When permission is denied the message state is left as it was, so the
                        // row stays tappable and the user can try again after granting access.
                        new AlertDialog.Builder(mActivity)
                                .setTitle(R.string.permission_write_title)
                                .setMessage(R.string.permission_write_text)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    // Continuing the token lets the system permission prompt appear without
                    // showing any rationale first.
                    token.continuePermissionRequest();
                }
            }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Hands audio playback to the listener, passing the message text and the row position. These
     * callbacks only update the message's duration, state and progress and never call
     * notifyItemChanged, so the row shows them on its next bind. The holder's audio methods change
     * the views directly.
     */
    private void handleAudioPlayback(final ChatMessage message, final int position) {
        if(mAdapterClickListener != null){
            mAdapterClickListener.onAudioItemClick(message.getTextData(), position, new LocalPlaybackCallback() {
                @Override
                public void onPlaybackReady(int aDuration) {
                    Log.d(TAG, "onPlaybackReady() called with: duration = [" + aDuration + "]");
                    // The stored duration becomes the seek bar maximum and the time label the next
                    // time the row binds in the playing state.
                    message.setFileDuration(aDuration);
                }

                @Override
                public void onCompletion() {
                    Log.d(TAG, "onCompletion() called");
                    message.setState(ChatMessage.STATE_DONE);
                }

                @Override
                public void onPlaybackStateChanged(int aState) {
                    // Paused and stopped both map back to STATE_DONE, which the holder draws as a
                    // play icon. Any state other than these two and playing is ignored.
                    if (aState == PlaybackStateCompat.STATE_PAUSED || aState == PlaybackStateCompat.STATE_STOPPED) {
                        message.setState(ChatMessage.STATE_DONE);
                    } else if (aState == PlaybackStateCompat.STATE_PLAYING) {
                        // playing
                        message.setState(ChatMessage.STATE_PLAYING);
                    }
                }

                @Override
                public void onSeekProgress(final int aProgress) {
                    Log.d(TAG, "onSeekProgress() called with: progress = [" + aProgress + "]");
                    message.setProgress(aProgress);
                }

                @Override
                public void onError(String aError) {

                }

                @Override
                public void permissionsUnavailable() {
                    // Skip if a permission request is already running
                    if (!Dexter.isRequestOngoing()) {
                        Dexter.checkPermissions(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                // check if all permissions are granted
                                if (!report.areAllPermissionsGranted()) {
                                    new AlertDialog.Builder(mActivity)
                                            .setTitle(R.string.permission_read_title)
                                            .setMessage(R.string.permission_read_text)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            })
                                            .show();
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                token.continuePermissionRequest();
                            }
                        }, Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                }
            });


        }
    }

    /**
     * Opens the downloaded image in any app that can view images. It uses the same storage path
     * and ".png" name the image holder loads its thumbnail from, so it only makes sense once the
     * message is in STATE_DONE.
     */
    private void openImageViewer(final ChatMessage message) {
        if (!Dexter.isRequestOngoing()) {
            Dexter.checkPermissions(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    // check if all permissions are granted
                    if (report.areAllPermissionsGranted()) {
                        Intent mIntent = new Intent();
                        mIntent.setAction(android.content.Intent.ACTION_VIEW);
                        // Uri.fromFile gives a file: URI that points straight at the app's image
                        // storage folder.
                        final Uri mUri = Uri.fromFile(new File(ImageProviderHelper.APP_IMAGE_STORAGE, message.getTextData() + ".png"));
                        mIntent.setDataAndType(mUri, "image/*");
                        mActivity.startActivity(mIntent);
                    } else {
                        // Some permission is denied.
                        new AlertDialog.Builder(mActivity)
                                .setTitle(R.string.permission_read_title)
                                .setMessage(R.string.permission_read_text)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            }, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Opens the in-app MediaActivity for the video, passing the sender id, message text, type and
     * timestamp as extras. Read permission is checked first because that activity works with the
     * downloaded file.
     */
    private void openVideoViewer(final ChatMessage message) {
        if (!Dexter.isRequestOngoing()) {
            Dexter.checkPermissions(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    // check if all permissions are granted
                    if (report.areAllPermissionsGranted()) {
                        Intent mIntent = new Intent(mActivity, MediaActivity.class);
                        mIntent.putExtra(MediaActivity.MESSAGE_SENDER_ID, message.getSenderId());
                        mIntent.putExtra(MediaActivity.MESSAGE_TEXT_DATA, message.getTextData());
                        // The type goes in under the literal key "message_type" rather than a
                        // MediaActivity constant, so the receiving activity must read that exact
                        // key.
                        mIntent.putExtra("message_type", message.getType());
                        mIntent.putExtra(MediaActivity.MESSAGE_TIMESTAMP, message.getTimestamp());
                        mActivity.startActivity(mIntent);
                    } else {
                        // Some permission is denied.
                        new AlertDialog.Builder(mActivity)
                                .setTitle(R.string.permission_read_title)
                                .setMessage(R.string.permission_read_text)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            }, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Plain text row. Only this holder reports long clicks to the listener.
     */
    private class TextChatMessageViewHolder extends ChatMessageViewHolder {
        SummojiTextView mText;

        TextChatMessageViewHolder(View itemView) {
            super(itemView);
            // The text layout is added inside the shared content holder, so the avatar, time,
            // status and separator from ChatMessageViewHolder stay in place.
            LayoutInflater.from(itemView.getContext()).inflate(R.layout.chat_text, mChatContentHolder);
            mText = (SummojiTextView) itemView.findViewById(R.id.chat_message_edit_text);
        }

        @Override
        public void bind(final ChatMessage message, final int position) {
            super.bind(message, position);
            mText.setText(message.getTextData());
            // The listener is attached to the content holder, so a long press anywhere in the
            // bubble reports the message. Returning false leaves the long-click event unconsumed.
            mChatContentHolder.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    mAdapterClickListener.onItemLongClick(message);
                    return false;
                }
            });
        }
    }

    /**
     * Audio row. Its public audio* methods let code that holds the holder update the views while
     * playback runs, without a full rebind.
     */
    public class AudioChatMessageViewHolder extends ChatMessageViewHolder {
        TextView mAudioTime;
        SeekBar mSeekBar;
        ImageView mAudioControl;

        AudioChatMessageViewHolder(View itemView) {
            super(itemView);
            LayoutInflater.from(itemView.getContext()).inflate(R.layout.chat_audio, mChatContentHolder);
            mAudioTime = (TextView) itemView.findViewById(R.id.tvAudioTime);
            mSeekBar = (SeekBar) itemView.findViewById(R.id.seekBar);
            mAudioControl = (ImageView) itemView.findViewById(R.id.ivAudio);
        }

        @Override
        public void bind(final ChatMessage message, final int position) {
            super.bind(message, position);
            // Maps the message state to the control icon. Initial and in-progress both show the
            // download icon, done shows play, and playing shows stop along with the stored
            // duration and progress.
            switch (message.getState()) {
                case ChatMessage.STATE_INITIAL: // not downloaded
                    mAudioControl.setImageResource(R.drawable.ic_file_download_24dp);
                    break;
                case ChatMessage.STATE_IN_PROGRESS: // downloading
                    mAudioControl.setImageResource(R.drawable.ic_file_download_24dp);
                    break;
                case ChatMessage.STATE_DONE: // downloaded
                    // In the done state the time label is cleared and the seek bar max is set to
                    // 0, which empties the bar until playback reports a new duration.
                    mAudioTime.setText("");
                    mSeekBar.setMax(0);
                    mAudioControl.setImageResource(R.drawable.ic_play_arrow_24dp);
                    break;
                case ChatMessage.STATE_PLAYING: // playing
                    mAudioControl.setImageResource(R.drawable.ic_stop_24dp);
                    // Example: a stored duration of 65,000 ms with progress 30,000 sets the bar's
                    // max to 65,000, so it draws a little under halfway.
                    mSeekBar.setMax(message.getFileDuration());
                    mAudioTime.setText(Util.getMillisFormatted(message.getFileDuration()));
                    mSeekBar.setProgress(message.getProgress());
                    break;
                default:
                    break;
            }

            mAudioControl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // audio message
                    if (message.getType() == ChatMessage.AUDIO_MESSAGE) {
                        // Only STATE_INITIAL starts a download, into the audio storage folder as
                        // ".m4a". Every other state, including in progress, goes to the listener
                        // for playback.
                        if (message.getState() == ChatMessage.STATE_INITIAL) {
                            downloadFile(message, position, AudioProviderHelper.APP_AUDIO_STORAGE, ".m4a");
                        } else {
                            handleAudioPlayback(message, position);
                        }
                    }
                }
            });

            // Returning true consumes every touch, so the user cannot drag the bar. It only shows
            // playback progress.
            mSeekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        /**
         * Moves the bar directly. The value should be on the same millisecond scale as the max set
         * in audioPlaybackReady.
         */
        public void audioSetSeekProgress(int aProgress) {
            mSeekBar.setProgress(aProgress);
        }

        /**
         * Sets the bar max and the time label from the reported duration. It does the same job as
         * the playing branch of bind, but without waiting for a rebind.
         */
        public void audioPlaybackReady(int aDuration) {
            mSeekBar.setMax(aDuration);
            mAudioTime.setText(Util.getMillisFormatted(aDuration));
        }

        /**
         * Mirrors handleAudioPlayback's mapping: paused or stopped reset the label and bar and
         * show play, playing shows stop, and any other state leaves the views as they are.
         */
        public void audioStateChanged(int aState) {
            if (aState == PlaybackStateCompat.STATE_PAUSED || aState == PlaybackStateCompat.STATE_STOPPED) {
                mAudioTime.setText("");
                mSeekBar.setMax(0);
                mAudioControl.setImageResource(R.drawable.ic_play_arrow_24dp);
            } else if(aState == PlaybackStateCompat.STATE_PLAYING){
                mAudioControl.setImageResource(R.drawable.ic_stop_24dp);
            }
        }

        /**
         * Called when playback has finished. It resets the icon and bar but, unlike
         * audioStateChanged, leaves the time label untouched.
         */
        public void audioStateDone() {
            mAudioControl.setImageResource(R.drawable.ic_play_arrow_24dp);
            mSeekBar.setMax(0);
        }
    }

    /**
     * Image row with three states: a download prompt, a progress ring while the file downloads,
     * and a rounded thumbnail once it is on disk.
     */
    private class ImageChatMessageViewHolder extends ChatMessageViewHolder {
        ImageView mMedia;
        ImageView mError;
        RelativeLayout mProgressHolder;
        DonutProgress mProgress;

        ImageChatMessageViewHolder(View itemView) {
            super(itemView);
            LayoutInflater.from(itemView.getContext()).inflate(R.layout.chat_image, mChatContentHolder);
            mMedia = (ImageView) itemView.findViewById(R.id.ivMedia);
            mError = (ImageView) itemView.findViewById(R.id.ivMediaError);
            mProgressHolder = (RelativeLayout) itemView.findViewById(R.id.rlProgressHolder);
            mProgress = (DonutProgress) itemView.findViewById(R.id.pbProgress);
        }

        @Override
        public void bind(final ChatMessage message, final int position) {
            super.bind(message, position);
            // Every branch sets the visibility of each view it touches because holders are
            // recycled. States not listed leave the views as the previous bind left them.
            switch (message.getState()) {
                case ChatMessage.STATE_INITIAL: // not downloaded
                    mProgressHolder.setVisibility(View.GONE);
                    mMedia.setVisibility(View.GONE);
                    mError.setImageResource(R.drawable.ic_file_download_white_24dp);
                    mError.setVisibility(View.VISIBLE);
                    break;
                case ChatMessage.STATE_IN_PROGRESS: // downloading
                    mProgressHolder.setVisibility(View.VISIBLE);
                    mMedia.setVisibility(View.GONE);
                    mError.setVisibility(View.GONE);
                    mProgress.setProgress(message.getProgress());
                    break;
                case ChatMessage.STATE_DONE: // downloaded
                    mProgressHolder.setVisibility(View.GONE);
                    // The photo icon is shown while Glide loads. onResourceReady hides it, and
                    // onLoadFailed picks the photo icon if the file exists or the download icon if
                    // it does not.
                    mError.setImageResource(R.drawable.ic_photo_white_24dp);
                    mError.setVisibility(View.VISIBLE);
                    mMedia.setVisibility(View.VISIBLE);
                    final File file = new File(ImageProviderHelper.APP_IMAGE_STORAGE, message.getTextData() + ".png");
                    // Both listener methods return false, so Glide still puts the loaded image, or
                    // its error handling, onto the target view.
                    GlideApp.with(mActivity).load(Uri.fromFile(file)).transform(mTransformations).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            if (file.exists()) {
                                mError.setImageResource(R.drawable.ic_photo_white_24dp);
                            } else {
                                mError.setImageResource(R.drawable.ic_file_download_white_24dp);
                            }
                            mError.setVisibility(View.VISIBLE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            mError.setVisibility(View.GONE);
                            return false;
                        }
                    }).into(mMedia);
                    break;
                default:
                    break;
            }

            // A thumbnail tap downloads in the initial state and opens the viewer in the done
            // state. A tap while the download is running is ignored.
            mMedia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // image message
                    if (message.getType() == ChatMessage.IMAGE_MESSAGE) {
                        if (message.getState() == ChatMessage.STATE_INITIAL) {
                            downloadFile(message, position, ImageProviderHelper.APP_IMAGE_STORAGE, ".png");
                        } else if (message.getState() == ChatMessage.STATE_DONE) {
                            openImageViewer(message);
                        }
                    }
                }
            });

            // The status icon doubles as a download button, but only while the message is still in
            // STATE_INITIAL.
            mError.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ((message.getType() == ChatMessage.IMAGE_MESSAGE) && (message.getState() == ChatMessage.STATE_INITIAL)) {
                        downloadFile(message, position, ImageProviderHelper.APP_IMAGE_STORAGE, ".png");
                    }
                }
            });
        }
    }

    /**
     * Video row, the same three-state pattern as the image row, with a play overlay that appears
     * only after a thumbnail has loaded.
     */
    private class VideoChatMessageViewHolder extends ChatMessageViewHolder {
        ImageView mVideo;
        ImageView mVideoError;
        ImageView mVideoOverlay;
        RelativeLayout mProgressHolder;
        DonutProgress mProgress;

        VideoChatMessageViewHolder(View itemView) {
            super(itemView);
            LayoutInflater.from(itemView.getContext()).inflate(R.layout.chat_video, mChatContentHolder);
            mVideo = (ImageView) itemView.findViewById(R.id.ivVideo);
            mVideoError = (ImageView) itemView.findViewById(R.id.ivVideoError);
            mVideoOverlay = (ImageView) itemView.findViewById(R.id.ivVideoOverlay);
            mProgressHolder = (RelativeLayout) itemView.findViewById(R.id.rlVideoProgressHolder);
            mProgress = (DonutProgress) itemView.findViewById(R.id.pbVideoProgress);
        }

        @Override
        public void bind(final ChatMessage message, final int position) {
            super.bind(message, position);
            switch (message.getState()) {
                case ChatMessage.STATE_INITIAL: // not downloaded
                    mProgressHolder.setVisibility(View.GONE);
                    mVideo.setVisibility(View.GONE);
                    mVideoOverlay.setVisibility(View.GONE);
                    mVideoError.setImageResource(R.drawable.ic_file_download_white_24dp);
                    mVideoError.setVisibility(View.VISIBLE);
                    break;
                case ChatMessage.STATE_IN_PROGRESS: // downloading
                    mProgressHolder.setVisibility(View.VISIBLE);
                    mVideo.setVisibility(View.GONE);
                    mVideoError.setVisibility(View.GONE);
                    mVideoOverlay.setVisibility(View.GONE);
                    mProgress.setProgress(message.getProgress());
                    break;
                case ChatMessage.STATE_DONE: // downloaded
                    mProgressHolder.setVisibility(View.GONE);
                    mVideoError.setImageResource(R.drawable.ic_movie_24dp);
                    mVideoError.setVisibility(View.VISIBLE);
                    mVideo.setVisibility(View.VISIBLE);
                    final File file = new File(VideoProviderHelper.APP_VIDEO_STORAGE, message.getTextData() + ".mp4");
                    // The load is given the file's absolute path, so Glide takes a still frame
                    // from the local video file as the thumbnail.
                    GlideApp.with(mActivity).load(file.getAbsolutePath()).transform(mTransformations).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            if (file.exists()) {
                                mVideoError.setImageResource(R.drawable.ic_movie_24dp);
                            } else {
                                mVideoError.setImageResource(R.drawable.ic_file_download_white_24dp);
                            }
                            // On failure the overlay is hidden, so a row that has no frame never
                            // shows a play sign. The movie or download icon is chosen by whether
                            // the file exists.
                            mVideoOverlay.setVisibility(View.GONE);
                            mVideoError.setVisibility(View.VISIBLE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            mVideoError.setVisibility(View.GONE);
                            mVideoOverlay.setVisibility(View.VISIBLE);
                            // The drawable is set on the view here, and returning false lets Glide
                            // set it on the target as well.
                            mVideo.setImageDrawable(resource);
                            return false;
                        }
                    }).into(mVideo);
                    break;
                default:
                    break;
            }

            // A thumbnail tap downloads into the video folder as ".mp4" in the initial state, and
            // opens MediaActivity in the done state.
            mVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // video message
                    if (message.getType() == ChatMessage.VIDEO_MESSAGE) {
                        if (message.getState() == ChatMessage.STATE_INITIAL) {
                            downloadFile(message, position, VideoProviderHelper.APP_VIDEO_STORAGE, ".mp4");
                        } else if (message.getState() == ChatMessage.STATE_DONE) {
                            openVideoViewer(message);
                        }
                    }
                }
            });

            mVideoError.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ((message.getType() == ChatMessage.VIDEO_MESSAGE) && (message.getState() == ChatMessage.STATE_INITIAL)) {
                        downloadFile(message, position, VideoProviderHelper.APP_VIDEO_STORAGE, ".mp4");
                    }
                }
            });
        }
    }

    /**
     * Location row. It reuses the image layout but has no download states: every bind shows a map
     * image built from the message text.
     */
    private class LocationChatMessageViewHolder extends ChatMessageViewHolder {
        ImageView mMedia;
        ImageView mError;
        RelativeLayout mProgressHolder;
        DonutProgress mProgress;

        LocationChatMessageViewHolder(View itemView) {
            super(itemView);
            LayoutInflater.from(itemView.getContext()).inflate(R.layout.chat_image, mChatContentHolder);
            mMedia = (ImageView) itemView.findViewById(R.id.ivMedia);
            mError = (ImageView) itemView.findViewById(R.id.ivMediaError);
            mProgressHolder = (RelativeLayout) itemView.findViewById(R.id.rlProgressHolder);
            mProgress = (DonutProgress) itemView.findViewById(R.id.pbProgress);
        }

        @Override
        public void bind(final ChatMessage message, int position) {
            super.bind(message, position);
            mProgressHolder.setVisibility(View.GONE);
            mError.setVisibility(View.VISIBLE);
            mMedia.setVisibility(View.VISIBLE);
            try {
                // The message text is passed as the argument to the location_url_string resource
                // to build the image URL. An IndexOutOfBoundsException thrown anywhere in this
                // block is only logged, and the views keep the visibility set just above.
                String url = mActivity.getResources().getString(R.string.location_url_string, message.getTextData());
                Log.d(TAG, "displayAttachLocation() called with: url = [" + url + "]");
                // The place icon stays visible until the map image arrives. onResourceReady then
                // hides it, and a failed load shows it again.
                mError.setImageResource(R.drawable.ic_place_24dp);
                GlideApp.with(mActivity).load(url).transform(mTransformations).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        mError.setImageResource(R.drawable.ic_place_24dp);
                        mError.setVisibility(View.VISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        mError.setVisibility(View.GONE);
                        return false;
                    }
                }).into(mMedia);
            } catch (IndexOutOfBoundsException e) {
                Log.d(TAG, "bind: exception e: " + e.getLocalizedMessage());
            }

            // A tap hands the message to startMaps, which opens the location only if an app can
            // handle the geo intent.
            mMedia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // location message
                    if (message.getType() == ChatMessage.LOCATION_MESSAGE) {
                        startMaps(message);
                    }
                }
            });
        }
    }

    /**
     * System event row for the create, join and left events. It shows the message text with the
     * same per-row date separator as content rows.
     */
    public class ChatNotificationViewHolder extends BaseViewHolder {
        TextView mNotificationText;
        TextView mDateSeparator;

        ChatNotificationViewHolder(View itemView) {
            super(itemView);
            mNotificationText = (TextView) itemView.findViewById(R.id.notification_text);
            mDateSeparator = (TextView) itemView.findViewById(R.id.separator);
        }

        @Override
        public void bind(ChatMessage message, int position) {
            setupDateSeparator(mDateSeparator, message, position);
            mNotificationText.setText(message.getTextData());
        }
    }

    /**
     * Divider row. Its message text holds a dd/MM/yyyy date string. Unlike resolveSeparatorText,
     * it has no "yesterday" case: only today's date is replaced, by the "today" text, and any
     * other string is shown as it is.
     */
    private class ChatMessageDividerHolder extends BaseViewHolder {
        TextView mDateDivider;

        ChatMessageDividerHolder(View itemView) {
            super(itemView);
            mDateDivider = (TextView) itemView.findViewById(R.id.tvDateDivider);
        }

        @Override
        void bind(ChatMessage message, int position) {
            // The comparison is an exact string match with the current date, so the text must use
            // the same dd/MM/yyyy pattern to be shown as today.
            if (message.getTextData().equals(Util.getCurrentFormattedDate("dd/MM/yyyy"))) {
                mDateDivider.setText(mActivity.getString(R.string.today));
            } else {
                mDateDivider.setText(message.getTextData());
            }
        }
    }

    /**
     * Shared base for content rows. It binds the time, date separator, sender name, avatar with
     * presence color, and, for the owner's messages, the delivery status icon. Subclasses call
     * super.bind first and then fill in mChatContentHolder.
     */
    class ChatMessageViewHolder extends BaseViewHolder {
        RelativeLayout mChatContentHolder;
        PresenceImageView mChatAvatar;
        TextView mChatTime;
        ImageView mChatStatus;
        TextView mUserDisplayName;
        TextView mDateSeparator;

        ChatMessageViewHolder(View itemView) {
            super(itemView);
            mChatContentHolder = (RelativeLayout) itemView.findViewById(R.id.chat_content_holder);
            mChatAvatar = (PresenceImageView) itemView.findViewById(R.id.ivAvatar);
            mChatTime = (TextView) itemView.findViewById(R.id.tvChatTime);
            mChatStatus = (ImageView) itemView.findViewById(R.id.ivStatus);
            // A layout may have no display_name view, in which case this is null and bind skips
            // setting the sender name.
            mUserDisplayName = (TextView) itemView.findViewById(R.id.display_name);
            mDateSeparator = (TextView) itemView.findViewById(R.id.separator);
        }

        @Override
        public void bind(final ChatMessage message, final int position) {
            // A timestamp of 0 shows no time; the formatter gives any other in the device's zone.
            mChatTime.setText(message.getTimestamp() == 0 ? "" : dateFormat.format(new Date(message.getTimestamp())));
            // Placed after the time is set and before the avatar is bound. Its visibility depends
            // only on this row's and the previous row's timestamps.
            setupDateSeparator(mDateSeparator, message, position);
            if (mUserDisplayName != null)
                mUserDisplayName.setText(LibService.getApiInstance().getRosterManager().getUserDataById(message.getSenderId()).getFirstName());

            // Reports the sender id and whether the sender is the owner, so the listener can tell
            // the owner's avatar from a contact's.
            mChatAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "onClick: messageid: " + message.getMessageId());
                    mAdapterClickListener.onAvatarClick(message.getSenderId(), mOwnUid == message.getSenderId());
                }
            });

            // The owner's rows use the personal manager's presence and image URL, with the
            // prebuilt personal initials shown while loading and on error.
            if (mOwnUid == message.getSenderId()) {
                PresenceController.setPresenceColor(LibService.getApiInstance().getPersonalManager().getPersonalData().getPresence().getPresence(), mChatAvatar);
                GlideApp.with(mActivity).load(LibService.getApiInstance().getPersonalManager().getPersonalData().getImageUrl()).placeholder(mPersonalInitials).error(mPersonalInitials).into(mChatAvatar);
                mChatStatus.setVisibility(View.VISIBLE);
                // Sent, delivered and any unknown status all show the white plane. Only seen
                // switches to the blue one.
                switch (message.getStatus()) {
                    case ChatMessage.SENT_STATUS:
                        mChatStatus.setImageResource(R.drawable.paper_plane_white);
                        break;
                    case ChatMessage.DELIVERED_STATUS:
                        mChatStatus.setImageResource(R.drawable.paper_plane_white);
                        break;
                    case ChatMessage.SEEN_STATUS:
                        mChatStatus.setImageResource(R.drawable.paper_plane_blue);
                        break;
                    default:
                        mChatStatus.setImageResource(R.drawable.paper_plane_white);
                        break;
                }

            } else {
                // Other users' rows read presence and image URL from the roster by sender id. The
                // status icon is hidden here because a recycled holder may still show it from an
                // own-message row.
                PresenceController.setPresenceColor(LibService.getApiInstance().getRosterManager().getUserDataById(message.getSenderId()).getPresence().getPresence(), mChatAvatar);
                GlideApp.with(mActivity).load(LibService.getApiInstance().getRosterManager().getUserDataById(message.getSenderId()).getImageUrl())
                        .placeholder(getSenderInitials(message.getSenderId())).error(getSenderInitials(message.getSenderId())).into(mChatAvatar);
                mChatStatus.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty row used for unknown view types. bind does nothing, so the row shows only the
     * chat_no_view layout.
     */
    public class ChatNoViewHolder extends BaseViewHolder {

        ChatNoViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bind(ChatMessage message, int position) {
        }
    }

    /**
     * View type codes shared by getItemViewType and onCreateViewHolder. A new code needs a case in
     * both switches, or its rows fall back to the empty holder.
     */
    private class ItemTypes {
        static final int TYPE_UNKNOWN = -1;
        static final int TYPE_DIVIDER = 0;
        static final int TYPE_SENT_TEXT = 1;
        static final int TYPE_SENT_IMAGE = 2;
        static final int TYPE_SENT_AUDIO = 3;
        static final int TYPE_SENT_VIDEO = 4;
        static final int TYPE_SENT_LOCATION = 5;
        static final int TYPE_RECEIVED_TEXT = 6;
        static final int TYPE_RECEIVED_IMAGE = 7;
        static final int TYPE_RECEIVED_AUDIO = 8;
        static final int TYPE_RECEIVED_VIDEO = 9;
        static final int TYPE_RECEIVED_LOCATION = 10;
        static final int TYPE_NOTIFICATION = 11;
    }

    /**
     * Callbacks to the screen that owns the list. onAudioItemClick receives the message text, the
     * row position and a callback that writes playback results back into the message.
     */
    public interface AdapterClickListener {
        void onAvatarClick(int aID, boolean aFromMe);

        void onItemLongClick(ChatMessage aMessage);

        void onAudioItemClick(String aData, int position, LocalPlaybackCallback aPlaybackCallback);
    }
}
