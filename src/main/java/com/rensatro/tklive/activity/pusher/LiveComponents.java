/*
 * Supplies the live pusher, its push config and preview view; BeautyController checks getPusher
 * for null before each use.
 */
package com.rensatro.tklive.activity.pusher;

import com.tencent.rtmp.TXLivePushConfig;
import com.tencent.rtmp.TXLivePusher;
import com.tencent.rtmp.ui.TXCloudVideoView;

public interface LiveComponents {

    public TXCloudVideoView getPreviewView();

    public TXLivePusher getPusher();

    public TXLivePushConfig getPushConfig();
}
