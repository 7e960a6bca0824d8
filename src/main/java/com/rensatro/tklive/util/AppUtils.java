/*
 * Static Android helpers that build GradientDrawable backgrounds, keep a server clock offset,
 * format times and error text, shorten strings by display width, filter repeated clicks, hit-test
 * touches, start camera, crop and launcher activities, switch immersive full screen, limit decimal
 * input and render a View into a Bitmap. Most methods stand alone and share no state. The
 * exceptions are the static clock offset, which getServerTime reads only after setServerTime has
 * stored it, and the last-click time and hash that isRepeatClick keeps for every caller. Both crop
 * starters build their intent with buildCropIntent and grant URI access through
 * grantUriToActivities before starting it. showErrorToast relies on getErrorMessage when an
 * exception is present.
 */
package com.rensatro.tklive.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.ToastUtils;
import com.landalin.xlib.ContextHolder;
import com.landalin.xlib.eventbus.EventMessage;
import com.landalin.xlib.http.ApiException;
import com.landalin.xlib.http.HttpManager;
import com.landalin.xlib.http.ServerError;

import io.reactivex.ObservableTransformer;
import retrofit2.HttpException;

import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 应用工具类
 */

public final class AppUtils {

    /**
     * One solid fill and the same corner radius, in pixels, on all four corners.
     * createStrokeDrawable casts this result back to GradientDrawable, so the return must stay a
     * GradientDrawable.
     */
    public static Drawable createRoundRectDrawable(@ColorInt int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * 创建带圆角的背景
     * <p>
     * 顺序为从左上角顺时针方向
     */
    public static Drawable createCornerRadiiDrawable(@ColorInt int color, float topLeftRadius, float topRightRadius, float bottomRightRadius, float bottomLeftRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // setCornerRadii takes eight values, an x and a y radius per corner. Each corner repeats
        // its radius twice, so every corner is a circular arc rather than an elliptical one.
        drawable.setCornerRadii(new float[]{
                topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius,
                bottomRightRadius, bottomRightRadius,
                bottomLeftRadius, bottomLeftRadius
        });
        return drawable;
    }

    /**
     * Adds an outline of strokeWidth pixels in strokeColor on top of the rounded fill. The cast is
     * valid only because createRoundRectDrawable builds a GradientDrawable.
     */
    public static Drawable createStrokeDrawable(@ColorInt int fillColor, float radius, @ColorInt int strokeColor, int strokeWidth) {
        GradientDrawable drawable = (GradientDrawable) createRoundRectDrawable(fillColor, radius);
        drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    /**
     * 服务器时间与本地时间的差值
     */
    private static long serverTimeOffset;

    /**
     * Device clock plus the stored offset, which is 0 until setServerTime runs, so before that
     * this is plain device time. Example: the server reports 1,000,500 while the device reads
     * 1,000,000, giving an offset of 500; a later device reading of 1,002,000 then returns
     * 1,002,500.
     */
    public static long getServerTime() {
        return System.currentTimeMillis() + serverTimeOffset;
    }

    /**
     * 设置后台时间
     */
    public static void setServerTime(long serverTime) {
        // Only the difference is kept, so getServerTime keeps advancing with the device clock. A
        // change to the device clock after this call shifts the result by the same amount.
        serverTimeOffset = serverTime - System.currentTimeMillis();
    }

    @ColorInt
    public static int getColor(@ColorRes int colorId) {
        // Resolves the color through the global context from ContextHolder, so callers need no
        // Context of their own. The value follows that context's configuration.
        return ContextCompat.getColor(ContextHolder.getContext(), colorId);
    }

    /**
     * 格式化时间戳
     */
    public static String formatTime(long millis, String pattern) {
        // millis are milliseconds since the epoch, formatted in the device's default time zone.
        // The Locale here is fixed to CHINA, whereas formatTimestamp uses the default locale.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    /**
     * 格式化时间戳
     */
    public static String formatTimestamp(String timestamp, String pattern) {
        // Null or empty input gives "" instead of a parse error. Text that is not a whole number
        // still makes Long.parseLong throw NumberFormatException.
        if (TextUtils.isEmpty(timestamp)) {
            return "";
        }
        // The input counts seconds, so it is scaled to milliseconds for Date. Example: "60"
        // becomes 60000 ms, one minute after the epoch.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(Long.parseLong(timestamp) * 1000));
    }

    /**
     * 获取错误信息
     */
    public static String getErrorMessage(Exception e) {
        // getMessage may itself be null, and that null is returned as is for unmatched exceptions.
        String message = e.getMessage();
        // Unknown hosts and a code of 400, from ApiException or from retrofit's HttpException, map to a generic
        // network message. Any other exception keeps its own message, which may be null.
        if (e instanceof UnknownHostException
                || e instanceof ApiException && ((ApiException) e).getCode() == 400
                || e instanceof HttpException && ((HttpException) e).code() == 400) {
            message = "网络连接错误";
        }
        return message;
    }

    /**
     * 字符串转成省略号
     */
    public static String ellipsize(String source, int length) {
        if (TextUtils.isEmpty(source)) {
            return source;
        }

        // strLength is the running width. lastDotIndex is the index of the char whose width first
        // reaches the limit, and it stays 0 if no char reaches it.
        int strLength = 0;
        int lastDotIndex = 0;
        // The loop always runs to the end, because the total width decides whether any cut happens
        // at all.
        for (int i = 0; i < source.length(); i++) {
            char ch = source.charAt(i);
            if (ch < 0x80) {
                strLength++;
            } else {
                strLength += 2;
            }
            // Widths grow strictly, so at most one index matches. A wide char can jump from
            // length-1 to length+1; the second test catches that step so the straddling char
            // becomes the cut point.
            if (length == strLength) {
                lastDotIndex = i;
            } else if (ch >= 0x80 && length + 1 == strLength) {
                lastDotIndex = i;
            }
        }
        // A string that fits unchanged is returned as is. Example: "abc" with length 3 has width 3
        // and is not cut.
        if (strLength <= length) {
            return source;
        }

        // The char at lastDotIndex is left out. Example: "abcdef" with length 3 reaches width 3 at
        // index 2 and gives "ab...". "中文字" with length 3 reaches width 4 on 文 (index 1) and gives
        // "中...". With length 0, lastDotIndex stays 0 and the result is only "...".
        return source.substring(0, lastDotIndex) + "...";
    }

    /**
     * One global record of the last accepted click, shared by every caller of isRepeatClick. It is
     * unsynchronized static state.
     */
    private static long lastClickTime;
    private static int lastClickHash;

    /**
     * 是否是重复点击
     */
    public static boolean isRepeatClick(Object clickView) {
        if (clickView != null) {
            int newClickHash = clickView.hashCode();
            if (newClickHash != lastClickHash) {
                lastClickTime = 0;
                lastClickHash = newClickHash;
            }
        }

        long curTime = System.currentTimeMillis();
        // A blocked click does not refresh lastClickTime, so the 1000 ms window counts from the
        // last accepted click. Example: clicks on one view at t, t+600 and t+1100 give false,
        // true, false.
        if (curTime - lastClickTime < 1000) {
            return true;
        }
        lastClickTime = curTime;
        return false;
    }

    /**
     * 判断手势点是否在View范围内
     */
    public static boolean isTouchInView(View view, MotionEvent event) {
        // The event's raw coordinates are screen-based, so the rect must be too. The width and
        // height of the visible part are kept, but the rect is moved so its top-left sits at the
        // view's own screen origin.
        Rect rect = new Rect();
        int[] location = new int[2];
        view.getGlobalVisibleRect(rect);
        view.getLocationOnScreen(location);
        rect.offsetTo(location[0], location[1]);

        return rect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    /**
     * 判断手势点是否在View命中范围内
     */
    public static boolean isTouchInHitRect(View view, MotionEvent event) {
        // getHitRect is in the parent's coordinates, and getX/getY are relative to the view that
        // received the event. The test therefore matches when the event is the one dispatched to
        // view's parent.
        Rect rect = new Rect();
        view.getHitRect(rect);
        return rect.contains((int) event.getX(), (int) event.getY());
    }

    /**
     * 打开系统相机
     */
    public static void startCamera(@NonNull Activity activity, @Nullable Uri outputUri, int requestCode) {
        // With no output URI, the camera returns only a small thumbnail in the result extras.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (outputUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            // From Android N on, the camera app reaches the output URI only through grants. So the
            // flags are set on the intent and each package that can handle it also gets read and
            // write access explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                PackageManager pm = activity.getPackageManager();
                List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo activityInfo : activities) {
                    activity.grantUriPermission(activityInfo.activityInfo.packageName, outputUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
        }
        activity.startActivityForResult(intent, requestCode);
    }

    private static Intent buildCropIntent(@NonNull Uri sourceUri, @NonNull Uri destUri, @Nullable Pair<Integer, Integer> aspect, @Nullable Pair<Integer, Integer> outputSize) {
        // Asks the crop handler to write a JPEG to destUri instead of returning the image data,
        // with face detection and circular crop turned off. The aspect and output-size extras are
        // added only when their pairs are given, and scaling up is allowed.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(sourceUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);   // no face detection
        intent.putExtra(MediaStore.EXTRA_OUTPUT, destUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("circleCrop", false);
        if (aspect != null) {
            intent.putExtra("aspectX", aspect.first);
            intent.putExtra("aspectY", aspect.second);
        }
        if (outputSize != null) {
            intent.putExtra("outputX", outputSize.first);
            intent.putExtra("outputY", outputSize.second);
        }
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        return intent;
    }

    private static void grantUriToActivities(@NonNull Activity activity, @NonNull Intent intent, @NonNull Uri destUri) {
        // Below Android N nothing is added. From N on, the flags cover the intent's data
        // (sourceUri), and each package able to resolve the intent gets explicit read and write
        // access to destUri, where it must save its result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // 授权所有可用的Activity
            PackageManager pm = activity.getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : activities) {
                activity.grantUriPermission(resolveInfo.activityInfo.packageName, destUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
    }

    /**
     * 启动Activity裁剪图片
     */
    public static void startCropActivity(@NonNull Activity activity, @NonNull Uri sourceUri, @NonNull Uri destUri, @Nullable Pair<Integer, Integer> aspect, @Nullable Pair<Integer, Integer> outputSize, int requestCode) {
        // The result arrives in the Activity's onActivityResult with requestCode.
        Intent intent = buildCropIntent(sourceUri, destUri, aspect, outputSize);
        grantUriToActivities(activity, intent, destUri);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 启动Fragment裁剪图片
     */
    public static void startCropFragment(@NonNull Fragment fragment, @NonNull Uri sourceUri, @NonNull Uri destUri, @Nullable Pair<Integer, Integer> aspect, @Nullable Pair<Integer, Integer> outputSize, int requestCode) {
        // The grants need an Activity, so requireActivity throws if the fragment is not attached.
        // The result goes to the fragment's own onActivityResult.
        Intent intent = buildCropIntent(sourceUri, destUri, aspect, outputSize);
        grantUriToActivities(fragment.requireActivity(), intent, destUri);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * 启动微信
     */
    public static void launchWeChat(@NonNull Context context) {
        // Uses the application context, so FLAG_ACTIVITY_NEW_TASK is required. If the package has
        // no launch intent, nothing happens and the caller gets no signal.
        Context appContext = context.getApplicationContext();
        PackageManager pm = appContext.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage("com.tencent.mm");
        if (launchIntent != null) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A fresh MAIN/LAUNCHER intent takes only the component from the package's launch
            // intent, so none of its other extras or flags are carried over.
            intent.setComponent(launchIntent.getComponent());
            appContext.startActivity(intent);
        }
    }

    /**
     * 修改全屏模式状态
     */
    public static void setSystemUiFullScreen(View view, boolean isFull) {
        // The LAYOUT flags keep content laid out as if the bars were absent, so it does not jump
        // when they appear. IMMERSIVE_STICKY lets a swipe show the bars for a short time before
        // they hide again.
        if (isFull) {
            view.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every system UI flag on the view,
            // including flags this class did not set.
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * 修改全屏模式状态
     */
    public static void setWindowFullScreen(Window window, boolean isFull) {
        // A null window, for example from an Activity that is not attached yet, is ignored, so
        // callers can pass getWindow() directly.
        if (window == null) {
            return;
        }
        View decorView = window.getDecorView();
        setSystemUiFullScreen(decorView, isFull);
    }


    /**
     * 限制EditText最多输入两位小数
     */
    public static void limitDecimalInput(EditText editText) {
        // Each setText inside onTextChanged fires onTextChanged again on the new text. The rules
        // have to converge, and they do because each rewrite only shortens the text or fixes a
        // leading ".".
        editText.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // 删除“.”后面超过2位后的数据
                if (s.toString().contains(".")) {
                    // Counts the digits after the first ".". Example: "1.234" has 5 - 1 - 1 = 3
                    // digits, which is more than 2, so it becomes "1.23" with the cursor at the
                    // end.
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0,
                                s.toString().indexOf(".") + 3);
                        editText.setText(s);
                        editText.setSelection(s.length());

                    }
                }
                // 如果"."在起始位置,则起始位置自动补0
                if (s.toString().trim().equals(".")) {
                    // Example: typing "." alone gives "0.", and the cursor is put after the dot at
                    // index 2.
                    s = "0" + s;
                    editText.setText(s);
                    editText.setSelection(2);
                }

                // 如果起始位置为0,且第二位跟的不是".",则无法后续输入
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    // Example: "05" is reset to "0" and "00" to "0", while "0.5" is kept because
                    // its second char is ".".
                    if (!s.toString().substring(1, 2).equals(".")) {
                        editText.setText(s.subSequence(0, 1));
                        editText.setSelection(1);
                    }
                }
            }
        });

    }

    /**
     * 显示错误提示
     */
    public static void showErrorToast(EventMessage message) {
        // Without an exception, a ServerError payload is shown only when its message is non-empty;
        // if there is no payload, or its message is empty, nothing is shown. With an exception,
        // the text comes from getErrorMessage.
        if (message.getException() == null) {
            ServerError serverError = message.getData(ServerError.class);
            if (serverError != null && !TextUtils.isEmpty(serverError.getMessage())) {
                ToastUtils.showShort(serverError.getMessage());
            }
        } else {
            ToastUtils.showShort(AppUtils.getErrorMessage(message.getException()));
        }
    }

    /**
     * 返回调度转换器
     */
    public static <T> ObservableTransformer<T, T> schedulerTransformer() {
        // Returns HttpManager's transformer unchanged, for use with Observable.compose.
        return HttpManager.applySchedulers();
    }

    @Nullable
    public static Bitmap viewToBitmap(View view) {
        if (view == null) {
            return null;
        }
        // The caller's two cache settings are saved here and restored at the end, so the view's
        // caching state is the same after the capture as before.
        boolean drawingCacheEnabled = view.isDrawingCacheEnabled();
        boolean willNotCacheDrawing = view.willNotCacheDrawing();
        view.setDrawingCacheEnabled(true);
        view.setWillNotCacheDrawing(false);
        Bitmap drawingCache = view.getDrawingCache();
        Bitmap bitmap = null;
        if (drawingCache == null) {
            int measuredWidth = view.getMeasuredWidth();
            int measuredHeight = view.getMeasuredHeight();
            // A view that was never laid out has no cache and a zero size. It is measured
            // UNSPECIFIED, which gives its wanted size, and laid out at 0,0 only when a dimension
            // is 0.
            if (measuredWidth == 0 || measuredHeight == 0) {
                view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                        .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                measuredWidth = view.getMeasuredWidth();
                measuredHeight = view.getMeasuredHeight();
                int left = 0;
                int top = 0;
                int right = left + measuredWidth;
                int bottom = top + measuredHeight;
                view.layout(left, top, right, bottom);
            }

            view.buildDrawingCache();
            drawingCache = view.getDrawingCache();
            if (null != drawingCache) {
                bitmap = Bitmap.createBitmap(drawingCache);
            } else {
                // Fallback when the cache still cannot be built: the view draws itself into a new
                // ARGB_8888 bitmap. If a measured dimension is still 0, createBitmap throws
                // IllegalArgumentException here.
                bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap
                        .Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                view.draw(canvas);
            }
        } else {
            bitmap = Bitmap.createBitmap(drawingCache);
        }

        view.destroyDrawingCache();
        view.setWillNotCacheDrawing(willNotCacheDrawing);
        view.setDrawingCacheEnabled(drawingCacheEnabled);
        return bitmap;
    }
}
