package f.h.f.viewmodel;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class PageViewModel extends ViewModel {
    public MutableLiveData<String> url;
    public MutableLiveData<Integer> progress;

    public PageViewModel() {
        url = new MutableLiveData<>();
        progress = new MutableLiveData<>();
        // Progress starts at 0. Url has no value until a non-empty setUrl.
        progress.setValue(0);
    }

    public void setProgress(int progress) {
        this.progress.setValue(progress);
    }

    public void setUrl(String url) {
        // Null or empty urls are ignored, so the previous url is kept.
        if (TextUtils.isEmpty(url)) return;
        this.url.setValue(url);
    }

    public MutableLiveData<Integer> getProgress() {
        return progress;
    }

    public LiveData<String> getUrl() {
        return url;
    }
}
