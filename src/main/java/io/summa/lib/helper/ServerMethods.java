/*
 * String constants naming remote operations and events, grouped by feature: connection, user data
 * and config, presence, roster, call list, one-to-one chat, group chat rooms, private groups and
 * picture upload. The class holds only constants and has no behavior. Most request names start
 * with get, set, send or another verb, and most event names start with on, but several break that
 * pattern. Look up the exact value rather than inferring it from the constant's name.
 */
package io.summa.lib.helper;

public final class ServerMethods {

    /**
     * Renaming a constant affects only Java callers, but changing a value changes the text seen by
     * every user of that constant.
     */
    public static final String CONNECT          = "connect";
    public static final String DISCONNECT       = "disconnect";
    public static final String SET_TOKEN        = "setToken";

    /**
     * The two reply markers start with an underscore, which no other value here does.
     */
    public static final String RESULT           = "_result";
    public static final String ERROR            = "_error";

    public static final String USER_DATA_GET    = "getUserData";
    public static final String ON_USER_DATA     = "onUserData";

    public static final String USER_CONFIG_GET  = "getUserConfig";

    public static final String PRESENCE_GET     = "getPresence";
    public static final String PRESENCE_SET     = "setPresence";
    public static final String PRESENCE_UPDATE  = "presenceUpdate";

    public static final String ROSTER_GET               = "getRoster";
    /**
     * ROSTER_GET_2 is a distinct name, not an alias of ROSTER_GET.
     */
    public static final String ROSTER_GET_2             = "getRoster2";

    public static final String ROSTER_UPDATE            = "onRosterUpdate";
    public static final String ROSTER_SET_TAGGED_USER   = "setTagged";
    public static final String ROSTER_ON_CHANGE         = "onRosterChange";

    public static final String CALL_LIST_GET            = "getCdr";

    public static final String CHAT_DATA_GET            = "getData";
    public static final String CHAT_SEND_DATA           = "sendData";
    public static final String CHAT_ON_DATA             = "onData";

    public static final String CHAT_HISTORY_GET         = "getDBHistory";
    /**
     * The DB-suffixed chat names form a separate set from getData, sendData and onData above;
     * CHAT_SEND_MESSAGE holds "sendDBData", not "sendData".
     */
    public static final String CHAT_SEND_MESSAGE        = "sendDBData";
    public static final String CHAT_ON_MESSAGE          = "onDBData";
    public static final String CHAT_SEND_HISTORY_VIA_MAIL = "sendChatHistoryViaMail";

    public static final String USER_PASSWORD_UPDATE     = "updatePassword";

    public static final String GROUP_CHAT_DELETE        = "conf2Delete";
    public static final String GROUP_CHAT_INVITE        = "conf2Invite";
    public static final String GROUP_CHAT_LEAVE         = "conf2Leave";
    public static final String GROUP_CHAT_REJOIN        = "conf2Rejoin";
    public static final String GROUP_CHAT_CREATE_ROOM   = "conf2Create";
    public static final String GROUP_CHAT_SEND_MESSAGE  = "conf2SendMessage";
    /**
     * Unlike the other incoming events, this value has no on prefix, and it differs from
     * GROUP_CHAT_ON_RECEIVE_MESSAGE below, which holds "onConf2Message".
     */
    public static final String GROUP_CHAT_ON_MESSAGE    = "conf2Message";
    public static final String GROUP_CHAT_GET_ALL_ROOMS = "conf2GetAllRooms";
    public static final String GROUP_CHAT_GET_HISTORY   = "conf2GetChatHistory";
    public static final String GROUP_CHAT_SET_MESSAGE_STATE = "conf2SetMessageState";
    public static final String GROUP_CHAT_SET_ROOM_NAME     = "conf2SetName";

    public static final String GROUP_ON_CHAT_MESSAGE_STATE      = "onConf2MessageState";
    public static final String GROUP_CHAT_ON_START              = "onConf2Start";
    public static final String GROUP_CHAT_ON_JOIN               = "onConf2Join";
    public static final String GROUP_CHAT_ON_LEAVE              = "onConf2Leave";
    public static final String GROUP_CHAT_ON_RECEIVE_MESSAGE    = "onConf2Message";
    public static final String GROUP_CHAT_ON_ROOM_NAME_CHANGE   = "onConf2NameUpdate";

    public static final String GROUP_PRIVATE_ADD            = "addPrivateGroup";
    /**
     * The member add and delete names end in Prv, while the group add and delete names do not.
     */
    public static final String GROUP_PRIVATE_ADD_MEMBER     = "addMembersPrv";
    public static final String GROUP_PRIVATE_DELETE         = "deletePrivateGroup";
    public static final String GROUP_PRIVATE_DELETE_MEMBER  = "deleteMembersPrv";
    public static final String GROUP_UPDATE_ORDER           = "updateGroups";
    public static final String GROUP_UPDATE_GROUP_NAME      = "updateGroupNamePrv";

    public static final String PERSONAL_ON_PIC_UPLOAD          = "onPicUpload";
    public static final String PERSONAL_RESPONSE_ON_PIC_UPLOAD = "responseOnPictureUpload";
}
