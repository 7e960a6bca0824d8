package com.rensatro.tklive;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.rensatro.tklive.util.PrefStore;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The home tabs' tests: a logged-in anchor (merchant 101), screens hosted in a plain activity. */
public abstract class HomeTestBase extends AppTestBase {

    protected AppCompatActivity host;
    private ActivityController<AppCompatActivity> hostController;

    @Before
    public void computationAtOnce() {
        RxJavaPlugins.setComputationSchedulerHandler(s -> Schedulers.trampoline());
    }

    protected void loginAnchor() {
        PrefStore.userStore.saveLoginInfo(login("13800000021"));
    }

    /** Runs the main looper for the given milliseconds of app time (animations, delayed posts). */
    protected static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Ends the last host, and with it the event-bus subscriptions bound to its fragments. */
    @After
    public void destroyHost() {
        if (hostController != null) {
            hostController.pause().stop().destroy();
        }
    }

    protected <F extends Fragment> F host(F fragment) {
        destroyHost();
        hostController = Robolectric.buildActivity(AppCompatActivity.class).setup();
        host = hostController.get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        run(1000);
        return fragment;
    }

    /** Posts a material as the logged-in user; goodsId null for a material without product. */
    protected String postMaterial(int type, String content, String goodsId) {
        Map<String, String> form = new HashMap<>();
        form.put("wid", "101");
        form.put("unid", "u101");
        form.put("type", String.valueOf(type));
        form.put("content", content);
        String pic = call(api().getHotProducts(form)).getList().get(0).pic;
        form.put("pictures", "[\"" + pic + "\",\"" + pic + "?2\"]");
        if (goodsId != null) {
            form.put("goods_id", goodsId);
        }
        return call(api().postMaterial(form)).getId();
    }

    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
