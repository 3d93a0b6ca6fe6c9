/*
 * Shows a placeholder screen by inflating coming_soon_fragment and filling its textSooner view
 * with the coming_soon string resource.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import utils.AppUtils;

import com.fenmelix.ecampus.R;

public class ComingSoonFragment extends Fragment  {

    private Context context;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is kept here for AppUtils.getString in onCreateView. That works
        // because the fragment lifecycle always runs onCreate before onCreateView.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.coming_soon_fragment,container,false);
        TextView textSooner = layout.findViewById(R.id.textSooner);
        textSooner.setText(AppUtils.getString(context,R.string.coming_soon));
        return layout;
    }

}
