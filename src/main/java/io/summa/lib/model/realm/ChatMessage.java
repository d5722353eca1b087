/*
 * Stores one chat message in Realm and binds its fields to JSON keys through Gson. id is the Realm
 * primary key and the basis of equals and hashCode, while msg_id is a separate value that is read
 * from JSON. Builder collects the room, sender, type and text, plus optional id, time, state and
 * status, then build runs the private constructor, which hands each value to the matching setter.
 * The three @Ignore fields are kept only in memory.
 */
package io.summa.lib.model.realm;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

public class ChatMessage extends RealmObject {

	/**
	 * The type, status and state groups reuse the same small numbers: STATE_INITIAL and
	 * SENT_STATUS are both 0, and TEXT_MESSAGE, DELIVERED_STATUS and STATE_IN_PROGRESS are all 1.
	 * A value means something only in relation to the field it is read from.
	 */
	public static final int STATE_INITIAL = 0;
	public static final int TEXT_MESSAGE = 1;
	public static final int IMAGE_MESSAGE = 2;
	public static final int AUDIO_MESSAGE = 3;
	public static final int VIDEO_MESSAGE = 4;
	public static final int LOCATION_MESSAGE = 5;
	public static final int SENT_STATUS = 0;
	public static final int DELIVERED_STATUS = 1;
	public static final int SEEN_STATUS = 2;

	/**
	 * These start at 101, clear of the 0 to 5 values above.
	 */
	public static final int USER_CREATE_MESSAGE = 101;
	public static final int USER_JOIN_MESSAGE = 102;
	public static final int USER_LEFT_MESSAGE = 103;

	public static final int STATE_IN_PROGRESS = 1;
	public static final int STATE_DONE = 2;
	public static final int STATE_PLAYING = 3;

	public static final int TEXT_MESSAGE_DIVIDER = 500;

	/**
	 * Not exposed to JSON and never set by Builder, so a built or parsed message has id 0 until
	 * setId is called.
	 */
	@PrimaryKey
	private int id;

	@Expose
	@SerializedName("room_id")
	private int room_id;
	@Expose
	@SerializedName("msg_type")
	private int msg_type;

	@Expose
	@SerializedName("sender")
	private int sender;

	@Expose
	@SerializedName("msg_id")
	private int msg_id;

	@Expose
	@SerializedName("sent_time")
	private long timestamp;

	@Expose
	@SerializedName("status")
	private int status;

	@Expose
	@SerializedName("msg_data")
	@Required
	private String msg_data;

	/**
	 * Realm neither stores nor reloads these, so a message read back from the database has them at
	 * 0 even if Builder set state.
	 */
	@Ignore
	private int fileDuration;

	@Ignore
	private int progress;

	@Ignore
	private int state;

	/**
	 * Realm needs a public no-argument constructor to create instances.
	 */
	@SuppressWarnings("unused")
	public ChatMessage() {
	}

	/**
	 * Any value not given to Builder reaches the setters as 0, and id is never touched here.
	 */
	private ChatMessage(Builder builder) {
		setRoomId(builder.roomId);
		setType(builder.type);
		setTextData(builder.textData);

		setSenderId(builder.senderId);
		setMessageId(builder.messageId);
		setTimestamp(builder.timestamp);
		setState(builder.state);
		setStatus(builder.status);
	}


	@Override public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof ChatMessage) {
			ChatMessage that = (ChatMessage) o;
			result = (this.id == that.getId());
		}
		return result;
	}

	@Override public int hashCode() {
		return id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getMessageId() {
		return msg_id;
	}

	public void setMessageId(int messageId) {
		this.msg_id = messageId;
	}

	public int getRoomId() {
		return room_id;
	}

	public void setRoomId(int roomId) {
		this.room_id = roomId;
	}


	public int getSenderId() {
		return sender;
	}

	public void setSenderId(int senderId) {
		this.sender = senderId;
	}


	public int getType() {
		return msg_type;
	}

	public void setType(int type) {
		this.msg_type = type;
	}

	public String getTextData() {
		return msg_data;
	}

	public void setTextData(String textData) {
		this.msg_data = textData;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}


	public int getFileDuration() {
		return fileDuration;
	}


	public void setFileDuration(int fileDuration) {
		this.fileDuration = fileDuration;
	}


	public int getProgress() {
		return progress;
	}


	public void setProgress(int progress) {
		this.progress = progress;
	}


	public int getState() {
		return state;
	}


	public void setState(int state) {
		this.state = state;
	}


	public static class Builder {
		private int roomId;

		private int type;

		private int senderId;

		private int messageId;

		private long timestamp;

		private int status;

		private String textData;

		private int state;

		/**
		 * These four values are required; messageId, timestamp, state and status are optional and
		 * default to 0.
		 */
		public Builder(int roomId, int senderId, int type, String textData) {
			this.roomId = roomId;
			this.senderId = senderId;
			this.type = type;
			this.textData = textData;
		}

		public Builder messageId(int messageId) {
			this.messageId = messageId;
			return this;
		}

		public Builder timestamp(long timestamp) {
			this.timestamp = timestamp;
			return this;
		}

		public Builder state(int state) {
			this.state = state;
			return this;
		}

		public Builder status(int status) {
			this.status = status;
			return this;
		}

		/**
		 * Each call returns a new unmanaged message, so one Builder can produce several messages
		 * with the same values.
		 */
		public ChatMessage build() {
			return new ChatMessage(this);
		}
	}
}
