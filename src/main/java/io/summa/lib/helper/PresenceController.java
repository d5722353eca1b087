package io.summa.lib.helper;

import android.content.Context;
import android.widget.ImageView;

import io.summa.lib.Api;
import io.summa.lib.R;
import io.summa.lib.view.PresenceImageView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps localized presence labels to server presence codes. The map's insertion order is the order
 * of picker positions used by the methods below.
 */
public class PresenceController {

    private static Map<String, Integer> presenceCodes = new LinkedHashMap<>();
    /**
     * Read once when the class loads. If Api.getContext() returns null at that moment, the static
     * block throws and the class fails to initialize.
     */
    private static Context context = Api.getContext();

    static {
        // Position follows insertion order, not code value. Online is position 0 with code 1,
        // offline is position 1 with code 0, and meeting is position 2 with code 4. If two labels
        // are equal, they collapse into one entry and every later position shifts.
        presenceCodes.put(context.getString(R.string.presence_online), 1);
        presenceCodes.put(context.getString(R.string.presence_offline), 0);
        presenceCodes.put(context.getString(R.string.presence_meeting), 4);
        presenceCodes.put(context.getString(R.string.presence_lunch), 5);
        presenceCodes.put(context.getString(R.string.presence_holiday), 6);
        presenceCodes.put(context.getString(R.string.presence_away), 2);
        presenceCodes.put(context.getString(R.string.presence_dnd), 3);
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

    public static int getPresenceMappingFromPosition(int position) {
        // Position must be 0 to 6. Anything else throws ArrayIndexOutOfBoundsException. Position 2
        // returns 4.
        return (int)presenceCodes.values().toArray()[position];
    }

    public static int getPositionMappingFromPresence(int presence) {
        Integer[] presenceList =  presenceCodes.values().toArray(new Integer[0]);

        for(int i = 0; i < presenceList.length; i++) {
            // The Integer is unboxed, so this compares values. A code not in the map, such as 21,
            // falls back to position 0.
            if(presenceList[i] == presence) return i;
        }

        return 0;
    }

    /**
     * @param imageView Presence circle
     * @param presence Presence code
     * @return int presence status
     */
    public static int setPresenceColor (int presence, ImageView imageView){
        int presenceStatus;

        switch (presence) {
            case 0:
            case 6:
                presenceStatus = presence;
                ((PresenceImageView)imageView).setPresence(R.drawable.presence_circle_gray);
                break;
            case 1:
                presenceStatus = 1;
                ((PresenceImageView)imageView).setPresence(R.drawable.presence_circle_green);
                break;
            case 21:
            case 22:
            case 23:
                presenceStatus = presence;
                ((PresenceImageView)imageView).setPresence(R.drawable.presence_circle_blue);
                break;
            case 4:
            case 5:
                presenceStatus = presence;
                ((PresenceImageView)imageView).setPresence(R.drawable.presence_circle_yellow);
                break;
            case 3:
                presenceStatus = 3;
                ((PresenceImageView)imageView).setPresence(R.drawable.presence_circle_red);
                break;
            case 24:
                presenceStatus = 24;
                ((PresenceImageView)imageView).setPresence(R.drawable.presence_circle_red);
                break;
            case 20:
                presenceStatus = 20;
                ((PresenceImageView)imageView).setPresence(R.drawable.presence_circle_red);
                break;
            case 2:
                presenceStatus = 2;
                ((PresenceImageView)imageView).setPresence(R.drawable.presence_circle_yellow);
                break;
            // Any other code is drawn gray and reported as 0.
            default:
                presenceStatus = 0;
                ((PresenceImageView)imageView).setPresence(R.drawable.presence_circle_gray);
                break;
        }
        return presenceStatus;
    }
}
