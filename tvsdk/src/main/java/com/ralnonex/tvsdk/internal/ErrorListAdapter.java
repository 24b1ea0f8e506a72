/*
 * Shows API errors in a RecyclerView, one text row per error, displaying that error's message. The
 * list is kept by reference, so a caller that changes it afterwards must notify the adapter
 * itself.
 */
package com.ralnonex.tvsdk.internal;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnonex.apisdk.data.TVApiError;
import com.ralnonex.tvsdk.R;

import java.util.List;

class ErrorListAdapter extends RecyclerView.Adapter<ErrorListAdapter.ErrorViewHolder> {
    private List<TVApiError> errors;

    ErrorListAdapter(List<TVApiError> errors) {
        this.errors = errors;
    }

    @NonNull
    @Override
    public ErrorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The item layout's root must be a TextView, because it is cast directly and used as the
        // holder's text field.
        TextView textView = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_error, parent, false);
        return new ErrorViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull ErrorViewHolder holder, int position) {
        holder.tvDescription.setText(errors.get(position).getMessage());
    }

    @Override
    public int getItemCount() {
        return errors.size();
    }

    class ErrorViewHolder extends RecyclerView.ViewHolder {
        private TextView tvDescription;

        /**
         * The row view itself is the text field, so no findViewById lookup is needed.
         */
        ErrorViewHolder(@NonNull TextView itemView) {
            super(itemView);
            tvDescription = itemView;
        }
    }
}
