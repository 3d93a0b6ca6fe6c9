/*
 * Binds drawer rows from a list of DrawerModel to an icon and a title, and turns a tap into an
 * action on the hosting activity. The click handler casts the adapter's context to HomeActivity,
 * so the adapter works only when built with that activity. It always closes the drawer first. It
 * then either refreshes the week's time table when online, or signs the user out and starts the
 * login screen in a fresh task.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmelix.ecampus.R;
import com.fenmelix.ecampus.activities.HomeActivity;
import com.fenmelix.ecampus.activities.LoginActivity;
import com.fenmelix.ecampus.customs.ECampusAppController;
import com.fenmelix.ecampus.models.DrawerModel;

import java.util.List;

import utils.AppUtils;

/**
 * The drawer's rows. Id "1" fetches this week's time table again, id "2" signs out. The host is
 * HomeActivity.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.DrawerViewHolder> {

    /**
     * Must be the HomeActivity that hosts the drawer; it also inflates the rows and is the
     * activity finished on sign out.
     */
    private Context context;
    private List<DrawerModel> items;

    public DrawerAdapter(Context context, List<DrawerModel> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public DrawerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DrawerViewHolder(LayoutInflater.from(context).inflate(R.layout.drawer_row_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DrawerViewHolder holder, int position) {
        // Final so that the click listener, made anew at each bind, acts on the row it was bound
        // with.
        final DrawerModel item = items.get(position);
        holder.iconView.setImageResource(item.getIcon());
        holder.titleView.setText(item.getTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeActivity home = (HomeActivity) context;
                home.drawerLayout.closeDrawers();
                // Ids other than "1" and "2" only close the drawer.
                if (item.getId().equals("1")) {
                    if (home.apiManager.isOnline()) {
                        home.fetchWeekTimeTable();
                    } else {
                        AppUtils.showToast(context, R.string.check_internet_connection);
                    }
                } else if (item.getId().equals("2")) {
                    ECampusAppController.getUserSession().logout();
                    // NEW_TASK with CLEAR_TASK drops every activity in the back stack, so Back
                    // from the login screen cannot return to the signed-out home.
                    context.startActivity(new Intent(context, LoginActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    ((Activity) context).finish();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class DrawerViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;

        DrawerViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.drawer_row_icon);
            titleView = itemView.findViewById(R.id.drawer_row_title);
        }
    }
}
