/*
 * Stand-in for the Android support library's CheckBoxPreference, which no registry here serves.
 * Only the members this app calls: binding hands the holder's item view to the framework
 * preference, which fills in its title, summary and check box.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Also has the framework getView, which the support class lacks.
 */
public class CheckBoxPreference extends android.preference.CheckBoxPreference {

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context) {
        super(context);
    }

    public void onBindViewHolder(PreferenceViewHolder holder) {
        onBindView(holder.itemView);
    }
}
