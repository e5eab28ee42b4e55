/*
 * Holds the favorite tag list and the selected position in LiveData. The list starts empty and is
 * edited in place.
 */
package f.h.f.favorite;

import android.util.Pair;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

public class TagViewModel extends ViewModel {
    public MutableLiveData<List<Pair<String, String>>> tags;
    public MutableLiveData<Integer> selected;

    public TagViewModel() {
        tags = new MutableLiveData<>();
        tags.setValue(newTagList());
        selected = new MutableLiveData<>();
    }


    public List<Pair<String, String>> newTagList() {
        return new ArrayList<>();
    }

    public List<Pair<String, String>> getTags() {
        return tags.getValue();
    }

    public void setTag(int position, String key, String value) {
        // set and add change the list inside the LiveData without calling setValue, so observers
        // are not notified.
        tags.getValue().set(position, new Pair<>(key, value));
    }

    public void addTag(String key, String value) {
        tags.getValue().add(new Pair<>(key, value));
    }

    public String getTagName(int position) {
        return tags.getValue().get(position).first;
    }

    public String getTagValue(int position) {
        return tags.getValue().get(position).second;
    }


    public MutableLiveData<Integer> getSelectedData() {
        return selected;
    }

    public void setSelected(int position) {
        // setValue must run on the main thread, and each call notifies observers, even when the
        // position is the same.
        selected.setValue(position);
    }

    public MutableLiveData<List<Pair<String, String>>> getTagsData() {
        return tags;
    }
}
