package f.h.f.viewmodel;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class PageViewModel extends ViewModel {
    public MutableLiveData<String> title;
    public MutableLiveData<Integer> page;

    public PageViewModel() {
        title = new MutableLiveData<>();
        page = new MutableLiveData<>();
        // Page starts at 0. Title has no value until a non-empty setTitle.
        page.setValue(0);
    }

    public void setPage(int page) {
        this.page.setValue(page);
    }

    public void setTitle(String title) {
        // Null or empty titles are ignored, so the previous title is kept.
        if (TextUtils.isEmpty(title)) return;
        this.title.setValue(title);
    }

    public MutableLiveData<Integer> getPage() {
        return page;
    }

    public LiveData<String> getTitle() {
        return title;
    }
}
