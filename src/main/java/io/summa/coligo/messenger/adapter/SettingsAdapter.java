/*
 * Renders a settings screen in a RecyclerView from a list of SettingsItem rows of three kinds:
 * section titles, switch rows and plain clickable rows. getItemViewType reports each item's own
 * type, onCreateViewHolder inflates the layout and holder for that type, and onBindViewHolder
 * casts the holder back by the same type, so the two switch statements must stay in step. Switch
 * rows read and write boolean shared preferences through SettingsManager and log each change.
 * Plain rows hand taps to the ClickListener given to setClickListener, which reacts only to the
 * clear-cache preference.
 */
package io.summa.coligo.messenger.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.summa.coligo.messenger.R;
import io.summa.lib.SettingsManager;
import io.summa.lib.helper.SharedPreferencesManager;
import io.summa.lib.model.SettingsItem;

import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, so every method reads the caller's current list and adapter
     * positions are indexes into it.
     */
    private List<SettingsItem> mList;
    /**
     * Read when a plain row is bound, not when it is tapped, so a listener set after a row is
     * bound reaches that row only once it is bound again.
     */
    private ClickListener clickListener;


    public interface ClickListener {
        void onClearCacheClick();
    }

    private static class SettingsTitleViewHolder extends RecyclerView.ViewHolder {

        public TextView mTextView;

        public SettingsTitleViewHolder(View itemView) {
            super(itemView);

            mTextView = (TextView) itemView.findViewById(R.id.settings_textView);
        }
    }

    private static class SettingsCheckBoxViewHolder extends RecyclerView.ViewHolder {

        public TextView mTextViewTitle;
        public TextView mTextViewSubtitle;

        public Switch mCheckBox;

        public SettingsCheckBoxViewHolder(View itemView) {
            super(itemView);

            mTextViewTitle = (TextView) itemView.findViewById(R.id.settings_textView_title);
            mTextViewSubtitle = (TextView) itemView.findViewById(R.id.settings_textView_subtitle);
            mCheckBox = (Switch) itemView.findViewById(R.id.settings_switch);
        }
    }

    private static class SettingsItemViewHolder extends RecyclerView.ViewHolder {

        public TextView mTextViewTitle;
        public TextView mTextViewSubtitle;

        public LinearLayout mWrapperLayout;

        public SettingsItemViewHolder(View itemView) {
            super(itemView);

            mWrapperLayout = (LinearLayout) itemView.findViewById(R.id.wrapperLayout);
            mTextViewTitle = (TextView) itemView.findViewById(R.id.settings_textView_title);
            mTextViewSubtitle = (TextView) itemView.findViewById(R.id.settings_textView_subtitle);
        }

        /**
         * Each bind replaces the wrapper's click listener, so a recycled row acts only on its
         * current item's preference key.
         */
        public void bindView(final String pref, final ClickListener listener) {
            mWrapperLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the clear-cache key does anything, and only with a non-null listener.
                    // pref must be non-null because equals is called on it.
                    if (pref.equals(SharedPreferencesManager.PREF_CLEAR_CACHE) && listener != null) {
                        listener.onClearCacheClick();
                    }
                }
            });
        }

    }

    public SettingsAdapter(List<SettingsItem> list){
        this.mList = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, which is the item's own type. Any value outside the
        // three known types throws instead of returning no holder.
        RecyclerView.ViewHolder holder;

        // 0 = title, 1 = switch item, 2 = regular item
        switch (viewType) {
            case SettingsItem.TYPE_TITLE: {
                // attachToRoot is false because the parent is passed only for layout parameters;
                // RecyclerView attaches the view itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_item, parent, false);
                holder = new SettingsTitleViewHolder(view);
                break;
            }

            case SettingsItem.TYPE_CHECKBOX: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_item_checkbox, parent, false);
                holder = new SettingsCheckBoxViewHolder(view);
                break;
            }
            case SettingsItem.TYPE_REGULAR: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_item_regular, parent, false);
                holder = new SettingsItemViewHolder(view);
                break;
            }
            default:{
                throw new RuntimeException("Settings adapter unsupported view type, crashing now");
            }

        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final SettingsItem item = mList.get(position);

        // Each cast below relies on onCreateViewHolder having built the holder for this same type;
        // if the two switch statements disagree, the cast throws ClassCastException.
        switch (item.getItemType()){
            case SettingsItem.TYPE_TITLE: {
                SettingsTitleViewHolder mTitleHolder = (SettingsTitleViewHolder) holder;
                mTitleHolder.mTextView.setText(item.getTitle());
                break;
            }

            case SettingsItem.TYPE_CHECKBOX:{
                SettingsCheckBoxViewHolder mCheckboxHolder = (SettingsCheckBoxViewHolder) holder;

                mCheckboxHolder.mTextViewTitle.setText(item.getTitle());
                // A null subtitle hides the view with GONE so the title takes its space. A
                // recycled row is set back to VISIBLE before the new text goes in.
                if (item.getSubtitle() != null){
                    mCheckboxHolder.mTextViewSubtitle.setVisibility(View.VISIBLE);
                    mCheckboxHolder.mTextViewSubtitle.setText(item.getSubtitle());
                } else{
                    mCheckboxHolder.mTextViewSubtitle.setVisibility(View.GONE);
                }

                // The switch state is reloaded from shared preferences on each bind rather than
                // kept in the item. The row's last listener is dropped first, so that a recycled
                // row writes nothing under its last item's key.
                mCheckboxHolder.mCheckBox.setOnCheckedChangeListener(null);
                // The stored value under the item's preference key decides the switch state. This
                // happens while no listener is attached, so it writes nothing back.
                mCheckboxHolder.mCheckBox.setChecked(SettingsManager.getBooleanSharedPreference(item.getPref()));

                mCheckboxHolder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The change is saved first and then logged as an Answers custom event
                        // named after the preference key. For example, turning a switch on logs
                        // Where = "Settings Screen" and To = "True".
                        SettingsManager.setBooleanSharedPreference(item.getPref(), isChecked);

                        Answers.getInstance().logCustom(new CustomEvent(item.getPref())
                                .putCustomAttribute("Where", "Settings Screen")
                                .putCustomAttribute("To", isChecked ? "True" : "False"));
                    }
                });

                break;
            }
            case SettingsItem.TYPE_REGULAR: {

                SettingsItemViewHolder mItemHolder = (SettingsItemViewHolder) holder;

                mItemHolder.mTextViewTitle.setText(item.getTitle());
                // Setting null text clears a subtitle left over from the row's previous item.
                // Unlike the switch rows, the view stays visible, so it keeps its space.
                if (item.getSubtitle() != null)
                    mItemHolder.mTextViewSubtitle.setText(item.getSubtitle());
                else
                    mItemHolder.mTextViewSubtitle.setText(null);

                // The adapter's current clickListener is passed here, possibly null, in which case
                // the row's taps do nothing.
                mItemHolder.bindView(item.getPref(), clickListener);
                break;
            }
            default:{
                throw new RuntimeException("Settings adapter unsupported view type, crashing now");
            }
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each item's type drives both holder creation and the cast in onBindViewHolder.
        return mList.get(position).getItemType();
    }

    public void setClickListener(ClickListener listener){
        this.clickListener = listener;
    }
}
