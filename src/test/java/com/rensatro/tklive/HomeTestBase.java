package com.rensatro.tklive;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.rensatro.tklive.model.CommonResult;
import com.rensatro.tklive.util.PrefStore;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The home tabs' tests: a logged-in anchor (merchant 101), screens hosted in a plain activity. */
public abstract class HomeTestBase extends AppTestBase {

    protected AppCompatActivity host;
    private ActivityController<AppCompatActivity> hostController;

    @Before
    public void computationAtOnce() throws ReflectiveOperationException {
        RxJavaPlugins.setComputationSchedulerHandler(s -> Schedulers.trampoline());
        // FileProvider caches its roots statically; each test has its own data directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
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
        CommonResult result = call(api().postMaterial(form));
        return result.getId();
    }

    /** The latest toast's text, whether made with makeText or (as ToastUtils does) with a view. */
    protected static String toastText() {
        run(100);
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null || ShadowToast.getTextOfLatestToast() != null) {
            return ShadowToast.getTextOfLatestToast();
        }
        return firstText(toast.getView()).getText().toString();
    }

    private static TextView firstText(View v) {
        if (v instanceof TextView) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = firstText(((ViewGroup) v).getChildAt(i));
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
