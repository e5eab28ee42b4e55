package f.h.f.favorite;

import android.util.Pair;

import e.n.o;
import e.n.u;

import java.util.ArrayList;
import java.util.List;

public class TagViewModel extends u {
    public o<List<Pair<String, String>>> tags;
    public o<Integer> selected;

    public TagViewModel() {
        tags = new o<>();
        // Tags start as an empty list, not null.
        tags.a(newTagList());
        selected = new o<>();
    }


    public List<Pair<String, String>> newTagList() {
        return new ArrayList<>();
    }

    public List<Pair<String, String>> getTags() {
        return tags.a();
    }

    public void setTag(int position, String key, String value) {
        // setTag and addTag change the list in place and notify no adapter. Any view showing the
        // list must be refreshed by the caller.
        tags.a().set(position, new Pair<>(key, value));
    }

    public void addTag(String key, String value) {
        tags.a().add(new Pair<>(key, value));
    }

    public String getTagName(int position) {
        // Throws IndexOutOfBoundsException when position is outside the list.
        return tags.a().get(position).first;
    }

    public String getTagValue(int position) {
        return tags.a().get(position).second;
    }


    public o<Integer> getSelectedData() {
        return selected;
    }

    public void setSelected(int position) {
        selected.a(position);
    }

    public o<List<Pair<String, String>>> getTagsData() {
        return tags;
    }
}
