/*
 * Groups analytics strings into event names, attribute keys and attribute values, and converts a
 * numeric presence code into its value label. Event says what happened, Attribute names a property
 * attached to it, and Value supplies that property's content, so a report pairs an Attribute key
 * with a Value string. The single method, resolvePresence, is a pure lookup with no shared state.
 */
package io.summa.lib.helper;

import io.summa.lib.model.realm.Presence;

/**
 * Common grouping structure for analytics events.
 */
public class AnalyticsHelper {
    /**
     * Event names; the string text is itself the reported identifier, so editing the text changes
     * what is reported, not just a label.
     */
    public static class Event {
        /* User events */
        public static final String USER_FAVOURITE_TOGGLE = "User Favourite Toggled";

        /* Personal info events */
        public static final String AVATAR_CHANGE = "Avatar Change";
        public static final String PRESENCE_MESSAGE_CHANGED = "Presence Message Changed";

        /**
         * The presence label to report alongside this event can be produced by resolvePresence.
         */
        public static final String PRESENCE_CHANGED = "Presence Changed";
        public static final String EMAIL_SEND = "Email Send";
        public static final String CALL_STARTED = "Call";

        /* Chat events */
        public static final String CHAT_CREATE = "Chat Create";
        public static final String CHAT_UPDATE = "Chat Update";
        public static final String CHAT_DELETE = "Chat Delete";
        public static final String CHAT_LEAVE = "Chat Leave";

        /* Misc navigation stuff */
        public static final String SETTINGS_PAGE_OPENED = "Settings Page Opened";
        public static final String PERSONAL_PAGE_OPENED = "Personal Page Opened";
        public static final String USER_PAGE_OPENED = "User Page Opened";
        public static final String CHAT_INFO_OPENED = "Chat Info Opened";
        public static final String CHAT_OPEN = "Chat Open";
        public static final String ABOUT_OPENED = "About Page Opened";

        /**
         * Sent when a message is sent.
         */
        public static final String MESSAGE_SENT = "Message Sent";
        /**
         * Sent when user opens search.
         */
        public static final String SEARCH_STARTED = "Search started";

        /**
         * requires Attribute.WHERE. sent when side drawer is swiped.
         */
        public static final String SCREEN_SWIPED = "Screen Swiped";
        /**
         * sent when language is changed or drawer log out is pressed.
         */
        public static final String LOG_OUT_CLICKED = "Log Out";
        /**
         * present when tab inside main screen is selected.
         */
        public static final String TAB_CHANGE = "Tab Change";
        /**
         * <p>
         * Chat Context:
         * Sent when chat message is copied from chat.
         * </p>
         */
        public static final String CHAT_COPY_MESSAGE = "Copy Message";

    }

    /**
     * Attribute keys; their matching content strings live in Value, for example MEDIA_TYPE paired
     * with one of the MEDIA_* labels.
     */
    public static class Attribute {
        public static final String MEDIA_TYPE = "Media Type";

        /**
         * wherever this event was triggered
         */
        public static final String WHERE = "Where";

        public static final String CONTEXT = "Context";
        public static final String TO = "To";
    }

    /**
     * Value labels, grouped by blank lines: presence states, entry controls, booleans as text,
     * button kinds, media kinds, screens and tabs.
     */
    public static class Value {
        /**
         * The nine presence labels down to CUSTOM are exactly the outputs of resolvePresence, with
         * CUSTOM as its fallback.
         */
        public static final String ONLINE = "Online";
        public static final String OFFLINE = "Offline";
        public static final String AWAY = "Away";
        public static final String DND = "Dnd";
        public static final String MEETING = "Meeting";
        public static final String LUNCH = "Lunch";
        public static final String HOLIDAY = "Holiday";
        public static final String HELPER_AWAY = "Helper Away";
        public static final String CUSTOM = "Custom";

        public static final String FAB_BUTTON = "Fab Button";
        public static final String DRAWER = "Drawer";
        public static final String MENU_BUTTON = "Menu Button";

        /**
         * Booleans are sent as the words False and True, so a toggle result is reported as text
         * rather than as a boolean.
         */
        public static final String FALSE = "False";
        public static final String TRUE = "True";

        public static final String NORMAL_BUTTON = "Normal Button";
        public static final String AVATAR = "Avatar";

        /**
         * Content strings for the MEDIA_TYPE key.
         */
        public static final String MEDIA_IMAGE = "Image";
        public static final String MEDIA_VIDEO = "Video";
        public static final String MEDIA_TEXT = "Text";
        public static final String MEDIA_AUDIO = "Audio";
        public static final String MEDIA_LOCATION = "Location";

        /**
         * Screen names, followed by tab names, used as value strings.
         */
        public static final String MAIN_SCREEN = "Main Screen";
        public static final String USER_SCREEN = "User Screen";
        public static final String PERSONAL_SCREEN = "Personal Screen";
        public static final String SETTINGS_SCREEN = "Settings Screen";
        public static final String CHAT_CREATE_SCREEN = "Chat Create Screen";
        public static final String CHAT_INFO_SCREEN = "Chat Info Screen";
        public static final String CHAT_SCREEN = "Chat Screen";

        public static final String ROSTER_TAB = "Roster Tab";
        public static final String CHAT_LIST_TAB = "Chat List Tab";

    }

    /**
     * Maps a numeric presence code to its label by switching on Presence constants, which must be
     * compile-time constants for the case labels to compile. Eight codes have their own label; any
     * other code, including unknown or negative ones, yields Custom, so the result is never null.
     * Example: Presence.LUNCH returns Lunch, while a code outside the eight cases returns Custom.
     */
    public static String resolvePresence(int presence) {
        String result;

        switch (presence){
            case Presence.OFFLINE:
                result = Value.OFFLINE;
                break;
            case Presence.ONLINE:
                result = Value.ONLINE;
                break;
            case Presence.AWAY:
                result = Value.AWAY;
                break;
            case Presence.DND:
                result = Value.DND;
                break;
            case Presence.MEETING:
                result = Value.MEETING;
                break;
            case Presence.LUNCH:
                result = Value.LUNCH;
                break;
            case Presence.HOLIDAY:
                result = Value.HOLIDAY;
                break;
            case Presence.HELPER_AWAY:
                result = Value.HELPER_AWAY;
                break;
            default:
                result = Value.CUSTOM;
                break;
        }

        return result;
    }
}
