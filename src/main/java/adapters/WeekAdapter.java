/*
 * Shows a row of Weeks entries, each a day name with an optional date. A tap leaves only the
 * tapped entry selected, redraws the whole row, then calls the owning screen chosen by the type
 * given at construction. On a tap the context is cast to HomeActivity or
 * StudentAttendanceActivity, so it must be the activity that matches the type. Day types pass the
 * entry's stamp, while filter types pass its id. Selection lives in the Weeks objects themselves,
 * so the list is state shared with whoever created it.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmelix.ecampus.R;
import com.fenmelix.ecampus.activities.HomeActivity;
import com.fenmelix.ecampus.activities.StudentAttendanceActivity;
import com.fenmelix.ecampus.models.Weeks;

import java.util.List;

import utils.AppUtils;
import utils.DateUtils;

/**
 * A horizontal strip of days or tabs. A tap selects the entry and tells the screen that owns the
 * strip: 1 staff time table day, 2 attendance filter, 3 news feed filter, 4 message category,
 * 5 student time table day.
 */
public class WeekAdapter extends RecyclerView.Adapter<WeekAdapter.WeekViewHolder> {

    /**
     * Public, and the entries are the caller's own objects, so select flags set here are seen by
     * any other holder of the list.
     */
    public List<Weeks> items;
    private Context context;
    /**
     * Picks the callback in the click handler; a value outside 1 to 5 only changes the selection.
     */
    private int type;

    public WeekAdapter(Context context, List<Weeks> weeks, int type) {
        this.context = context;
        this.items = weeks;
        this.type = type;
    }

    @NonNull
    @Override
    public WeekViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new WeekViewHolder(LayoutInflater.from(context).inflate(R.layout.week_item_view, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull WeekViewHolder holder, int position) {
        final Weeks week = items.get(position);
        holder.nameView.setText(week.getDayName());
        // Only the days of a time table carry a stamp; tabs show their title alone.
        if (week.getWeekStamp() != 0) {
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dateView.setText(DateUtils.format(week.getWeekStamp(), DateUtils.DateFormat.DD_MMM));
        } else {
            holder.dateView.setVisibility(View.GONE);
        }
        // Selected entries get a white background with dark primary text; others are transparent
        // with white text. Both colors are set on every bind because row views are reused.
        int textColor = AppUtils.getColor(context, week.isSelect() ? R.color.colorPrimaryDark : R.color.white);
        holder.itemView.setBackgroundColor(week.isSelect() ? AppUtils.getColor(context, R.color.white) : Color.TRANSPARENT);
        holder.nameView.setTextColor(textColor);
        holder.dateView.setTextColor(textColor);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Compares by identity, so another entry with equal contents still ends up
                // unselected.
                for (Weeks item : items) {
                    item.setSelect(item == week);
                }
                // The whole list is redrawn because the position of the previously selected entry
                // is not tracked.
                notifyDataSetChanged();
                switch (type) {
                    case 1:
                        ((HomeActivity) context).refreshTimeTable(week.getWeekStamp());
                        break;
                    case 2:
                        ((StudentAttendanceActivity) context).filterStudents(week.getId());
                        break;
                    case 3:
                        ((HomeActivity) context).filterNewsFeeds(week.getId());
                        break;
                    case 4:
                        ((HomeActivity) context).setMessageCategory(week.getId());
                        break;
                    case 5:
                        ((HomeActivity) context).fetchStudentLectures(week.getWeekStamp());
                        break;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class WeekViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, dateView;

        WeekViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.week_item_name);
            dateView = itemView.findViewById(R.id.week_item_date);
        }
    }
}
