/*
 * Shows a list of MenuItem values in a RecyclerView and starts the matching activity when a row is
 * tapped. The adapter keeps the list and the Context it was built with. onCreateViewHolder
 * inflates a menu_list_item row, and onBindViewHolder passes the item and the context to the
 * holder. The holder's bind sets the label and icon from the enum's resources. It also installs a
 * click listener that maps the item to an activity class and starts that activity with the
 * adapter's context.
 */
package com.calnolix.mylockenforesb.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calnolix.mylockenforesb.KeyProgrammerLocationActivity;
import com.calnolix.mylockenforesb.R;
import com.calnolix.mylockenforesb.ReportHazardActivity;
import com.calnolix.mylockenforesb.SiteInfoActivity;
import com.calnolix.mylockenforesb.SiteLocationActivity;
import com.calnolix.mylockenforesb.ValidationActivity;
import com.calnolix.mylockenforesb.WorkActivity;

import java.util.List;

public class MainMenuAdapter extends RecyclerView.Adapter<MainMenuAdapter.MenuItemHolder> {

    private List<MenuItem> menuItemList;
    /**
     * Used to resolve labels and icons and to launch activities, in place of each row view's own
     * context.
     */
    private Context context;

    public MainMenuAdapter(Context context, List<MenuItem> menuItemList) {
        this.menuItemList = menuItemList;
        this.context = context;
    }

    @NonNull
    @Override
    public MenuItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_list_item, parent, false);
        return new MenuItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MenuItemHolder holder, int position) {
        final MenuItem menuItem = menuItemList.get(position);
        // bind attaches a new click listener each time, replacing the one left by the item the
        // recycled holder showed before, so a tap always follows the current item.
        holder.bind(menuItem, context);
    }

    @Override
    public int getItemCount() {
        return menuItemList.size();
    }

    /**
     * Looks up the two child views once per inflated row, so binding a recycled row again needs no
     * findViewById calls.
     */
    static class MenuItemHolder extends RecyclerView.ViewHolder {

        TextView name;
        ImageView icon;

        MenuItemHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.menu_item_name);
            icon = itemView.findViewById(R.id.menu_item_icon);
        }

        void bind(final MenuItem menuItem, final Context context) {
            name.setText(menuItem.getName(context));
            icon.setImageDrawable(menuItem.getResourcePicture(context));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigateToCategorySectionView();
                }

                private void navigateToCategorySectionView() {
                    Intent intent;
                    // Each of the six MenuItem values maps to one activity. The default branch
                    // opens WorkActivity, the same screen as SITE_LOGIN.
                    switch (menuItem) {

                        case SITE_LOGIN:
                            intent = new Intent(context, WorkActivity.class);
                            break;
                        case KEY_EXPIRATION:
                            intent = new Intent(context, ValidationActivity.class);
                            break;
                        case SITE_LOCATION:
                            intent = new Intent(context, SiteLocationActivity.class);
                            break;
                        case SITE_INFO:
                            intent = new Intent(context, SiteInfoActivity.class);
                            break;
                        case KEY_PROGRAMMER_LOCATION:
                            intent = new Intent(context, KeyProgrammerLocationActivity.class);
                            break;
                        case REPORT_HAZARD:
                            intent = new Intent(context, ReportHazardActivity.class);
                            break;
                        default:
                            intent = new Intent(context, WorkActivity.class);
                            break;
                    }
                    context.startActivity(intent);
                }
            });
        }
    }

}
