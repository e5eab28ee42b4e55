/*
 * Adapter for the favorite tags. Each row shows a pair's name and value, and tapping a row stores
 * its position as the selection in TagViewModel.
 */
package f.h.f.favorite;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selritec.R;

import java.util.List;

public class TagAdapter extends RecyclerView.Adapter {
    public List<Pair<String, String>> tags;
    public TagViewModel viewModel;


    public TagAdapter(List<Pair<String, String>> tags, TagViewModel viewModel) {
        this.tags = tags;
        this.viewModel = viewModel;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.web_page_setting, parent, false);
        return new TagHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TagHolder tagHolder = (TagHolder) holder;
        tagHolder.tagNameView.setText(tags.get(position).first);
        tagHolder.tagValueView.setText(tags.get(position).second);
        // The position is captured at bind time, so after a row is removed, the later rows must be
        // rebound or their taps select the wrong entry.
        tagHolder.itemView.setOnClickListener(v -> viewModel.setSelected(position));
    }

    @Override
    public int getItemCount() {
        // Reads the list passed to the constructor on each call, so changes to that list appear
        // after a notify.
        return tags.size();
    }

    public static class TagHolder extends RecyclerView.ViewHolder {
        public TextView tagNameView;
        public TextView tagValueView;

        public TagHolder(View view) {
            super(view);
            tagNameView = view.findViewById(R.id.tv_web_tag);
            tagValueView = view.findViewById(R.id.tv_main_page);
        }
    }
}
