/*
 * Lists the settings categories from SettingsActivity.makeHeadersAdapter. A tap asks the activity
 * to replace the current fragment with the chosen category's fragment, titled from the same
 * adapter. Both onAttach overloads reject any host other than SettingsActivity and cache it, and
 * the click handler reloads it from getActivity when the cache is empty.
 */
package fi.brinotra.bbark.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import fi.brinotra.bbark.R;

public class HeadersFragment extends Fragment {
    private SettingsActivity activity = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_list, container, false);
        ListView list = (ListView)v.findViewById(R.id.settings_list);
        
        final SettingsMenu menu = SettingsActivity.makeHeadersAdapter(inflater.getContext(), false);
        list.setAdapter(menu);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // If the cached activity is missing, it is fetched again from getActivity. A host
                // that is not a SettingsActivity leaves the click with no effect.
                if (activity == null) {
                    Activity activity = getActivity();
                    if (activity instanceof SettingsActivity)
                        HeadersFragment.this.activity = (SettingsActivity)activity;
                }
                if (activity != null)
                    activity.replaceFragment(menu.getTitle(position), menu.getFragment(position), true);
            }
        });
        
        return v;
    }
    
    /**
     * On platforms that call this overload, the base implementation goes on to call the Activity
     * overload below, so the check and the caching may run twice with the same result. Older
     * platforms call only the Activity overload.
     */
    @Override
    public void onAttach(Context activity) {
        if (!(activity instanceof SettingsActivity))
            throw new RuntimeException("Cannot use HeadersFragment outside of SettingsActivity");
        
        this.activity = (SettingsActivity)activity;
        
        super.onAttach(activity);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        if (!(activity instanceof SettingsActivity))
            throw new RuntimeException("Cannot use HeadersFragment outside of SettingsActivity");
        
        this.activity = (SettingsActivity)activity;
        
        super.onAttach(activity);
    }
}
