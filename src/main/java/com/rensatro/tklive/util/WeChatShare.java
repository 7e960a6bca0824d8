/*
 * Passes images or web pages to WeChat, either through an explicit ACTION_SEND_MULTIPLE intent
 * aimed at the com.tencent.mm share activity or through the WeChat Open SDK's SendMessageToWX
 * request. Each SDK-based method creates an IWXAPI, shows a toast and stops if the client is
 * missing, wraps the content in a WXMediaMessage, stamps a transaction id from appendTimestamp,
 * and picks the timeline or session scene. shareWebpageToWeChat runs in two passes: without a
 * loaded thumbnail, Glide fetches one into the ShareInfo and calls the method again, and that
 * second pass sends the request and resets the ShareInfo's load state.
 */
package com.rensatro.tklive.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.rensatro.tklive.AppLog;
import com.rensatro.tklive.model.ShareInfo;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.LogUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.landalin.xlib.loading.LoadingHelper;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class WeChatShare {

    /**
     * Bitmap转Byte数组
     */
    public static byte[] bitmapToPngBytes(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycling happens only after compress has read the pixels. When needRecycle is true, the
        // caller must not touch the bitmap afterwards.
        if (needRecycle) {
            bitmap.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 生成分享请求的唯一标识
     */
    private static String appendTimestamp(String append) {
        // Prefix plus current milliseconds. Example: "img" at time 1234 gives "img1234", and a
        // null prefix gives "1234". Two requests built in the same millisecond with the same
        // prefix get the same id.
        if (append == null) {
            return String.valueOf(System.currentTimeMillis());
        }
        return append + System.currentTimeMillis();
    }

    /**
     * 检测是否安装微信客户端，判断微信是否存在
     */
    private static boolean isWeChatInstalled(Context context) {
        PackageInfo packageInfo = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            // An absent package makes getPackageInfo throw NameNotFoundException. That is caught,
            // packageInfo stays null, and the method returns false.
            packageInfo = packageManager.getPackageInfo("com.tencent.mm", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageInfo != null;
    }

    public static void shareImagesToWeChat(@NonNull Context context, @NonNull ArrayList<Uri> uris) {
        // An empty list returns without any message to the user.
        if (uris.isEmpty()) {
            return;
        }
        if (!isWeChatInstalled(context)) {
            Toast.makeText(context.getApplicationContext(), "您还没有安装微信", Toast.LENGTH_SHORT).show();
            return;
        }
        // The explicit component skips the chooser. The images go as an EXTRA_STREAM list, and
        // NEW_TASK is needed because the start uses the application context.
        Intent intent = new Intent();
        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(intent);
    }

    /**
     * 分享图片到微信
     * @param context 上下文
     * @param scene   分享场景
     * @param bitmap 原始的Bitmap，分享后会被回收
     * @return 是否分享微信
     */
    public static boolean shareBitmapToWeChat(@NonNull Context context, int scene, @NonNull Bitmap bitmap) {
        final IWXAPI wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");

        // If the client is missing, false is returned before the bitmap is recycled, so in that
        // case the caller still owns it.
        if(!wxApi.isWXAppInstalled()){
            Toast.makeText(context.getApplicationContext(), "您还没有安装微信",Toast.LENGTH_SHORT).show();
            return  false;
        }

        WXMediaMessage msg = new WXMediaMessage();

        WXImageObject imageObject = new WXImageObject(bitmap);
        msg.mediaObject = imageObject;

        if(!imageObject.checkArgs()){
            ToastUtils.showShort("WXImageObject CheckArg:  " + imageObject.checkArgs());
        }
        LogUtils.i("WXImageObject  checkArg:  "+ imageObject.checkArgs());
        // Recycled after the image object is built and checked but before the request is sent, as
        // the Javadoc requires.
        bitmap.recycle();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = appendTimestamp("img");
        req.message = msg;
        // Only the timeline scene is passed through; every other value, including an unknown one,
        // is sent as a session share.
        if (scene == SendMessageToWX.Req.WXSceneTimeline) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        boolean flag = wxApi.sendReq(req);
        AppLog.log("发送分享数据："+(flag?"成功":"失败"));
        // sendReq's result is only logged, so true means the request was handed to the SDK, not
        // that it was accepted.
        return true;
    }

    /**
     * 分享图片到微信
     * @param context 上下文
     * @param scene   分享场景
     * @param filePath 原始图片文件的路径
     * @return 是否分享微信
     */
    public static boolean shareImageFileToWeChat(@NonNull Context context, int scene, @NonNull String filePath) {
        final IWXAPI wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");

        if(!wxApi.isWXAppInstalled()){
            Toast.makeText(context.getApplicationContext(), "您还没有安装微信",Toast.LENGTH_SHORT).show();
            return  false;
        }

        WXMediaMessage msg = new WXMediaMessage();

        WXImageObject imageObject = new WXImageObject();
        // Applies from API 30 on. The file is exposed as a FileProvider content URI with read
        // access granted to com.tencent.mm, and the URI string is passed as the image path.
        // getUriForFile throws IllegalArgumentException if the file lies outside the provider's
        // configured paths.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) { // Android 11
            File shareFile = new File(filePath);
            Uri fileUri = FileProvider.getUriForFile(context, "com.wxbocai.live.file.provider", shareFile);
            context.grantUriPermission("com.tencent.mm", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String path = fileUri.toString();
            LogUtils.i("Android 11 Share Uri: " + path);
            imageObject.setImagePath(path);
        } else {
            imageObject.setImagePath(filePath);
        }

        msg.mediaObject = imageObject;

        LogUtils.i("WXImageObject  checkArg:  "+ imageObject.checkArgs());

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = appendTimestamp("img");
        req.message = msg;
        if (scene == SendMessageToWX.Req.WXSceneTimeline) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        boolean flag = wxApi.sendReq(req);
        AppLog.log("发送分享数据："+(flag?"成功":"失败"));
        return true;
    }

    /**
     * 分享网页到微信
     * @param context 上下文
     * @param scene   分享场景
     * @param shareInfo 需要分享的网页，缩略图未加载时先下载再分享
     * @return 是否已分享到微信
     */
    public static boolean shareWebpageToWeChat(Context context, final int scene, final ShareInfo shareInfo){

        // A null ShareInfo returns false at once, without a toast.
        if (shareInfo == null) {
            return false;
        }

        // First pass: a center-cropped 200×200 thumbnail is loaded. The method returns false now
        // and shares later from a callback, which holds the context only weakly while the load is
        // pending.
        if(!shareInfo.isLoadedImg()){  //加载图片的bitmap到shareInfo
            final WeakReference<Context> contextRef = new WeakReference<>(context);
            LoadingHelper.getInstance().showLoading();
            Glide.with(contextRef.get()).asBitmap().load(shareInfo.getImgUrl()).centerCrop()
                    .into(new CustomTarget<Bitmap>(200, 200) {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    LoadingHelper.getInstance().dismissLoading();
                    // Marking the image loaded before the repeat call makes that call skip this
                    // branch and go straight to sending.
                    shareInfo.setLoadedImg(true);
                    shareInfo.setImgBitmap(resource);
                    shareWebpageToWeChat(contextRef.get(), scene, shareInfo);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    // A second failure call for the same share does nothing. On the first the
                    // share goes ahead without a thumbnail.
                    if (shareInfo.isLoadedImgFailed()) {
                        return;
                    }
                    LoadingHelper.getInstance().dismissLoading();
                    shareInfo.setLoadedImg(true);
                    shareInfo.setLoadedImgFailed(true);
                    shareWebpageToWeChat(contextRef.get(), scene, shareInfo);
                }
            });
            return false;
        }


        // Second pass: the thumbnail, or its absence after a failed load, is settled here, and
        // only now is the client checked.
        final IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context.getApplicationContext(), "您还没有安装微信", Toast.LENGTH_SHORT).show();
            return false;
        }
        final WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareInfo.getLink();
        final WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = shareInfo.getTitle();
        msg.description = shareInfo.getDesc();
        msg.setThumbImage(shareInfo.getImgBitmap());
        // The load state and bitmap are cleared after the thumbnail is set on the message, so the
        // next share with this ShareInfo loads its image again.
        shareInfo.setLoadedImg(false);
        shareInfo.setLoadedImgFailed(false);
        shareInfo.setImgBitmap(null);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = appendTimestamp("webpage");
        req.message = msg;
        if (scene == SendMessageToWX.Req.WXSceneTimeline) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        // The result of sendReq is not checked; true is returned once the request has been handed
        // over.
        api.sendReq(req);
        return true;
    }


}
