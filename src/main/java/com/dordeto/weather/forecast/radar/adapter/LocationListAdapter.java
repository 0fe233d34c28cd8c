/*
 * Lists saved addresses in two modes. In normal mode, each row shows a delete icon, and taps go to
 * the ItemClickListener. In edit mode, the icon is hidden, and a tap toggles the row's formatted
 * address in a selection list, which is highlighted on bind. Deletions pass through a confirm
 * dialog to the Preference store, and then the DataChangeListener is told.
 */
package com.dordeto.weather.forecast.radar.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordeto.weather.forecast.radar.database.Preference;
import com.dordeto.weather.forecast.radar.models.location.Address;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.weather.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.AddressViewHolder> {
    private ArrayList<Address> addresses;
    private List<String> selectedAddresses;
    private ItemClickListener itemClickListener;
    private Context context;
    private boolean editMode;
    private DataChangeListener callback;

    // Interface bao khi du lieu thay doi
    public interface DataChangeListener {
        void onDataChanged();
    }

    // constructor
    public LocationListAdapter(Context context,
                               ArrayList<Address> addresses,
                               boolean editMode,
                               ItemClickListener itemClickListener,
                               DataChangeListener callback) {

        // Both fields get defaults first and are then overwritten by the arguments. The caller's
        // list is the one kept and later mutated by removeAddress.
        this.editMode = false;
        // tao mang rong
        this.addresses = new ArrayList<>();
        this.selectedAddresses = new ArrayList<>();

        // Gan context
        this.context = context;
        // Lay data
        this.addresses = addresses;
        this.editMode = editMode;

        this.itemClickListener = itemClickListener;
        this.callback = callback;
    }

    /**
     * The selection grows through edit-mode taps or setSelectedAddresses, and setEditMode clears
     * it.
     */
    public boolean isSelectionEmpty() {
        return selectedAddresses.isEmpty();
    }

    // tao viewholder
    @Override
    public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent, false);
        return new AddressViewHolder(view);
    }

    // lay so luong item
    @Override
    public int getItemCount() {return addresses.size();}

    // dat trang thai giao dien cho tung item
    @Override
    public void onBindViewHolder(AddressViewHolder holder, final int position) {
        // Bo chon
        holder.container.setBackgroundColor(Color.parseColor("#00000000"));

        // The transparent reset just above is needed because holders are recycled. Without it, a
        // reused row would keep a highlight it no longer has.
        if (editMode) {
            holder.deleteIcon.setVisibility(View.GONE);
            // The selection is matched by address text, not by position, so two rows with equal
            // text highlight together.
            if (selectedAddresses.contains(addresses.get(position).getFormatted_address())) {
                holder.container.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        } else {
            holder.deleteIcon.setVisibility(View.VISIBLE);
        }
        // Dat Text
        holder.addressText.setText(addresses.get(position).getFormatted_address());

        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog(position);
            }
        });

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In edit mode, a tap toggles this row and rebinds every row. Otherwise it reaches
                // the item listener, which must be non-null.
                if (editMode) {
                    toggleSelection(addresses.get(position).getFormatted_address());
                } else {
                    itemClickListener.onItemClick(view, position, false);
                }
            }
        });
    }

    public static class AddressViewHolder extends RecyclerView.ViewHolder {
        private TextView addressText;
        private ImageView deleteIcon;
        private LinearLayout container;

        public AddressViewHolder(View itemView) {
            super(itemView);
            addressText = itemView.findViewById(R.id.tvInfoLocation);
            deleteIcon = itemView.findViewById(R.id.ivDelete);
            container = itemView.findViewById(R.id.ll_my_location);
        }
    }

    // event xoa address
    private void removeAddress(int position) {
        addresses.remove(position);
        Preference.removeDataBase(context, position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, addresses.size());
        callback.onDataChanged();
    }

    public List<String> getSelectedAddresses() {
        return selectedAddresses;
    }

    /**
     * Takes the list by reference, so later toggles and clears change the caller's list too. The
     * getter above likewise returns the live list.
     */
    public void setSelectedAddresses(List<String> selectedAddresses) {
        this.selectedAddresses = selectedAddresses;
    }

    // Event chon hoac bo chon address
    private void toggleSelection(String address) {
        if (selectedAddresses.contains(address)) {
            selectedAddresses.remove(address);
        } else {
            selectedAddresses.add(address);
        }
        notifyDataSetChanged();
    }

    /**
     * A mode switch in either direction drops the selection and rebinds every row.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        selectedAddresses.clear();
        notifyDataSetChanged();
    }

    /**
     * Deletes each selected address from storage by its text, clears the selection and notifies
     * the owner. It changes neither the adapter's list nor its rows.
     */
    private void deleteSelectedAddresses() {
        for (int i = 0; i< selectedAddresses.size(); i++) {
            Preference.removeAddressInDB(context, selectedAddresses.get(i));
        }

        selectedAddresses.clear();
        callback.onDataChanged();
    }

    // Event xoa cac address
    public void showDeleteDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_delete_address);
        builder.setMessage(R.string.dialog_msg_delete_address);
        builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (editMode) {
                    deleteSelectedAddresses();
                } else {
                    removeAddress(position);
                }
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Khong lam gi khi click nut cancel
            }
        });
        builder.show();
    }
}
