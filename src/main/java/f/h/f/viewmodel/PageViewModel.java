package f.h.f.viewmodel;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import e.n.o;
import e.n.u;

public class PageViewModel extends u {
    public o<String> title;
    public o<Integer> page;

    public PageViewModel() {
        title = new o<>();
        page = new o<>();
        // Page starts at 0. Title has no value until a non-empty setTitle.
        page.a(0);
    }

    public void setPage(int page) {
        this.page.a(page);
    }

    public void setTitle(String title) {
        // Null or empty titles are ignored, so the previous title is kept.
        if (TextUtils.isEmpty(title)) return;
        this.title.a(title);
    }

    public o<Integer> getPage() {
        return page;
    }

    public LiveData<String> getTitle() {
        return title;
    }
}
