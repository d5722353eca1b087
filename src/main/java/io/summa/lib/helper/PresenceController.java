/*
 * Maps presence codes to localized labels and to colored status circles. A static ordered map is
 * filled once at class load from string resources and pairs each label with its Presence code. Its
 * insertion order defines the positions shared by getPresenceStringArray,
 * getPresenceMappingFromPosition and getPositionMappingFromPresence, so a list built from the
 * array and the two lookups stay in step. setPresenceColor works apart from the map: it picks a
 * drawable per code and returns the status it shows. The context comes from Api when the class
 * first initializes, so Api must already hold one by then.
 */
package io.summa.lib.helper;

import android.content.Context;
import android.widget.ImageView;

import io.summa.lib.Api;
import io.summa.lib.R;
import io.summa.lib.model.realm.Presence;
import io.summa.lib.view.PresenceImageView;

import java.util.LinkedHashMap;
import java.util.Map;

public class PresenceController {

    /**
     * LinkedHashMap keeps insertion order, so positions run 0 online, 1 offline, 2 meeting, 3
     * lunch, 4 holiday, 5 away, 6 dnd.
     */
    private static Map<String, Integer> presenceCodes = new LinkedHashMap<>();
    private static Context context = Api.getContext();

    static {
        // Labels are the keys, so two identical label strings would collapse into one entry and
        // shift every later position.
        presenceCodes.put(context.getString(R.string.presence_online), Presence.ONLINE);
        presenceCodes.put(context.getString(R.string.presence_offline), Presence.OFFLINE);
        presenceCodes.put(context.getString(R.string.presence_meeting), Presence.MEETING);
        presenceCodes.put(context.getString(R.string.presence_lunch), Presence.LUNCH);
        presenceCodes.put(context.getString(R.string.presence_holiday), Presence.HOLIDAY);
        presenceCodes.put(context.getString(R.string.presence_away), Presence.AWAY);
        presenceCodes.put(context.getString(R.string.presence_dnd), Presence.DND);
    }

    /**
     * Get array of Strings for all possible presences
     * @return String[] array of presences
     */
    public static String[] getPresenceStringArray () {
        String [] items = new String [presenceCodes.size()];
        items = presenceCodes.keySet().toArray(items);

        return items;
    }

    /**
     * Values are read in the same insertion order, so position 2 yields Presence.MEETING; a
     * position outside 0 to 6 throws ArrayIndexOutOfBoundsException.
     */
    public static int getPresenceMappingFromPosition(int position) {
        return (int)presenceCodes.values().toArray()[position];
    }

    public static int getPositionMappingFromPresence(int presence) {
        Integer[] presenceList =  presenceCodes.values().toArray(new Integer[0]);

        for(int i = 0; i < presenceList.length; i++) {
            // The Integer element is unboxed before ==, so this is a numeric comparison, not an
            // identity check.
            if(presenceList[i] == presence) return i;
        }

        // Codes missing from the map, such as VW_INCALL, fall back to position 0, the online
        // entry.
        return 0;
    }

    /**
     * @param imageView Presence circle
     * @param presence Presence code
     * @return int presence status
     */
    public static int setPresenceColor (int presence, ImageView imageView){
        int presenceStatus;

        // imageView must be a PresenceImageView, or every branch throws ClassCastException. Colors
        // are gray for offline and holiday, green for online, blue for the three logged-on codes,
        // yellow for meeting, lunch and away, and red for DND and both in-call codes.
        switch (presence) {
            case Presence.OFFLINE:
            case Presence.HOLIDAY:
                presenceStatus = presence;
                ((PresenceImageView)imageView).setPresence(R.drawable.presence_circle_gray);
                break;
            case Presence.ONLINE:
                presenceStatus = Presence.ONLINE;
                ((PresenceImageView)imageView).setPresence(R.drawable.presence_circle_green);
                break;
            case Presence.VW_LOGGED_ON_MOBILE_AND_FIXED:
            case Presence.VW_LOGGED_ON_FIXED:
            case Presence.VW_LOGGED_ON_MOBILE:
                presenceStatus = presence;
                ((PresenceImageView)imageView).setPresence(R.drawable.presence_circle_blue);
                break;
            case Presence.MEETING:
            case Presence.LUNCH:
                presenceStatus = presence;
                ((PresenceImageView)imageView).setPresence(R.drawable.presence_circle_yellow);
                break;
            case Presence.DND:
                presenceStatus = Presence.DND;
                ((PresenceImageView)imageView).setPresence(R.drawable.presence_circle_red);
                break;
            case Presence.VW_INCALL:
                presenceStatus = Presence.VW_INCALL;
                ((PresenceImageView)imageView).setPresence(R.drawable.presence_circle_red);
                break;
            case Presence.VW_LOGGED_IN_UC_AND_INCALL:
                presenceStatus = Presence.VW_LOGGED_IN_UC_AND_INCALL;
                ((PresenceImageView)imageView).setPresence(R.drawable.presence_circle_red);
                break;
            case Presence.AWAY:
                presenceStatus = Presence.AWAY;
                ((PresenceImageView)imageView).setPresence(R.drawable.presence_circle_yellow);
                break;
            // Any other code is drawn gray and reported as OFFLINE, so the return value can differ
            // from the argument.
            default:
                presenceStatus = Presence.OFFLINE;
                ((PresenceImageView)imageView).setPresence(R.drawable.presence_circle_gray);
                break;
        }
        return presenceStatus;
    }
}
