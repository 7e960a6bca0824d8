/*
 * Declares the server endpoints the app calls, grouped by path prefix into login and account, live
 * rooms, red envelopes, community live classes, promotion, music, materials and version checks.
 * Retrofit builds the implementation, turning each method's arguments into form fields of a POST
 * and the JSON reply into the declared model. Nothing is sent until the returned Observable is
 * subscribed, and with the RxJava2 adapter set up in HttpClientConfig the request then runs on the
 * subscribing thread. Replies pass through ResponseCodeInterceptor first. The nested ApiDefaults
 * holds static helpers that fill in a default ext before delegating to the matching method.
 */
package com.rensatro.tklive.http;

import androidx.annotation.Keep;

import com.rensatro.tklive.model.ActivityInfo;
import com.rensatro.tklive.model.ActivityRank;
import com.rensatro.tklive.model.Anchor;
import com.rensatro.tklive.model.BaseResult;
import com.rensatro.tklive.model.ChatMsg;
import com.rensatro.tklive.model.Commodity;
import com.rensatro.tklive.model.CommodityExplain;
import com.rensatro.tklive.model.CommodityMaterial;
import com.rensatro.tklive.model.CommodityMaterialExtra;
import com.rensatro.tklive.model.CommodityTab;
import com.rensatro.tklive.model.CommonResult;
import com.rensatro.tklive.model.DataResult;
import com.rensatro.tklive.model.FansGroup;
import com.rensatro.tklive.model.FluxInfo;
import com.rensatro.tklive.model.GiftRank;
import com.rensatro.tklive.model.GiftRankInit;
import com.rensatro.tklive.model.Invitation;
import com.rensatro.tklive.model.ListModel;
import com.rensatro.tklive.model.LiveInit;
import com.rensatro.tklive.model.LiveResult;
import com.rensatro.tklive.model.LiveTypes;
import com.rensatro.tklive.model.LoginInfo;
import com.rensatro.tklive.model.Merchant;
import com.rensatro.tklive.model.MotionBean;
import com.rensatro.tklive.model.Music;
import com.rensatro.tklive.model.MusicAlbum;
import com.rensatro.tklive.model.PayType;
import com.rensatro.tklive.model.Platform;
import com.rensatro.tklive.model.Playback;
import com.rensatro.tklive.model.RedEnvelope;
import com.rensatro.tklive.model.RedEnvelopeData;
import com.rensatro.tklive.model.RedEnvelopeGet;
import com.rensatro.tklive.model.RedEnvelopeType;
import com.rensatro.tklive.model.Shop;
import com.rensatro.tklive.model.StrategyItem;
import com.rensatro.tklive.model.TaskInfo;
import com.rensatro.tklive.model.UploadFile;
import com.rensatro.tklive.model.UserInfo;
import com.rensatro.tklive.model.UserMaterial;
import com.rensatro.tklive.model.VersionInfo;
import com.rensatro.tklive.model.VideoMaterial;

import com.landalin.xlib.http.download.FileUpload;

import io.reactivex.Observable;

import java.io.File;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Retrofit service for the app's HTTP endpoints. Every call is a form-encoded POST except
 * uploadFile, and each returns an Observable of the parsed result.
 */
public interface Api {

    @Keep
    @FileUpload
    @POST("file/upload")
    Observable<UploadFile> uploadFile(@Body File file);

    /**
     * The text goes in a single field named content, and the reply is one VideoMaterial wrapped in
     * DataResult, not a list.
     */
    @FormUrlEncoded
    @POST("common/octopus")
    Observable<DataResult<VideoMaterial>> getOctopusMaterials(@Field("content") String content);

    @FormUrlEncoded
    @POST("common/trends-mine")
    Observable<ListModel<VideoMaterial>> getMyTrends(@Field("wid") String wid, @Field("unid") String unid, @Field("offset") int offset);

    @FormUrlEncoded
    @POST("app/log/log-token")
    Observable<BaseResult> uploadLogToken(@Field("token") String token);

    @FormUrlEncoded
    @POST("app/user/getCode-common")
    Observable<BaseResult> sendVerifyCode(@Field("phone") String phone);

    @FormUrlEncoded
    @POST("app/user/login-common")
    Observable<LoginInfo> loginCommon(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("app/user/login-list")
    Observable<ListModel<Platform>> getLoginPlatforms(@Field("offset") int offset);

    /**
     * The parameter platformId is sent under the field name platform_id, next to account.
     */
    @FormUrlEncoded
    @POST("app/user/login-switch")
    Observable<LoginInfo> switchLogin(@Field("platform_id") String platformId, @Field("account") String account);

    @FormUrlEncoded
    @POST("live/live-grade")
    Observable<TaskInfo> getLiveGrade(@Field("live_id") String liveId, @Field("wid") String wid, @Field("unid") String unid);

    /**
     * The field names for starting, updating and initialising a live session are set entirely by
     * the caller's map; this interface fixes none of them.
     */
    @FormUrlEncoded
    @POST("live/startLive")
    Observable<BaseResult> startLive(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("live/live-updateRecord")
    Observable<BaseResult> updateRecord(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("live/live-init")
    Observable<LiveInit> initLive(@FieldMap Map<String, String> map);

    /**
     * Both offset and size are ints, so each request always carries both fields.
     */
    @FormUrlEncoded
    @POST("live/live-getMagicExpression")
    Observable<ListModel<MotionBean>> getMagicExpressions(@Field("offset") int offset, @Field("size") int size);

    @FormUrlEncoded
    @POST("live/strategy-anchor")
    Observable<ListModel<StrategyItem>> getStrategyAnchor(@Field("offset") int offset, @Field("size") int size);

    /**
     * The id travels as strategy_id, and the reply is the generic CommonResult.
     */
    @FormUrlEncoded
    @POST("live/strategy-detail")
    Observable<CommonResult> getStrategyDetail(@Field("strategy_id") String strategyId);

    /**
     * The record id is sent under the plain name id, together with live_id and wid; getRecordInfo
     * uses the same three fields.
     */
    @FormUrlEncoded
    @POST("live/live-delRecord")
    Observable<BaseResult> deleteRecord(@Field("id") String recordId, @Field("live_id") String liveId, @Field("wid") String wid);

    /**
     * The name and ID card number go in the POST body as plain form fields named name and id_card.
     */
    @FormUrlEncoded
    @POST("live/live-Authentication")
    Observable<CommonResult> authenticate(@Field("name") String name, @Field("id_card") String idCard);

    @FormUrlEncoded
    @POST("live/live-recordInfo")
    Observable<CommonResult> getRecordInfo(@Field("id") String recordId, @Field("live_id") String liveId, @Field("wid") String wid);

    /**
     * ApiDefaults.getLiveProtocol sends "no" here when bit 0 of its mask is set, where the other
     * defaults send an empty string.
     */
    @FormUrlEncoded
    @POST("live/live-serviceAgreement")
    Observable<CommonResult> getLiveProtocol(@Field("ext") String ext);

    @FormUrlEncoded
    @POST("live/live-createInit")
    Observable<LiveTypes> initCreateLive(@Field("wid") String wid, @Field("live_id") String liveId);

    /**
     * The anchor list, fans group, gang list and gang name calls all take a caller-built map of
     * fields.
     */
    @FormUrlEncoded
    @POST("live/live-lmList")
    Observable<ListModel<Anchor>> getAnchorList(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("live/live-gangInit")
    Observable<FansGroup> initFansGroup(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("live/live-gangList")
    Observable<ListModel<GiftRank>> getGangList(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("live/live-setGangName")
    Observable<BaseResult> setGangName(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("live/live-isLive")
    Observable<CommonResult> checkLive(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("live/live-recordList")
    Observable<ListModel<Playback>> getPlaybackList(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("live/live-share")
    Observable<BaseResult> shareLive(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("live/live-setCanTalk")
    Observable<BaseResult> setCanTalk(@FieldMap Map<String, String> map);

    /**
     * Online users and, further down, VIP users are both parsed as lists of UserInfo.
     */
    @FormUrlEncoded
    @POST("live/live-onlineUser")
    Observable<ListModel<UserInfo>> getOnlineUsers(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("live/explain-create")
    Observable<BaseResult> createExplain(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("live/explain-delete")
    Observable<BaseResult> deleteExplain(@Field("wid") String wid, @Field("explain_id") String explainId);

    /**
     * Stopping a stream is the only call here that is parsed into LiveResult.
     */
    @FormUrlEncoded
    @POST("live/stopLive")
    Observable<LiveResult> stopLiveStream(@FieldMap Map<String, String> fields);

    /**
     * Shares the GiftRank model with getGangList, so both lists are parsed into the same item
     * type.
     */
    @FormUrlEncoded
    @POST("live/live-giftsTop")
    Observable<ListModel<GiftRank>> getGiftsTop(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("live/explain-list")
    Observable<ListModel<CommodityExplain>> getExplainList(@FieldMap Map<String, String> map);

    /**
     * Both red-envelope record lists parse into RedEnvelopeGet; only the path and the caller's map
     * differ.
     */
    @FormUrlEncoded
    @POST("live/redPaper-getAllList")
    Observable<ListModel<RedEnvelopeGet>> getAllRedPaperRecords(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("live/redPaper-getList")
    Observable<ListModel<RedEnvelopeGet>> getRedPaperList(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("live/activity-init")
    Observable<ActivityInfo> initActivity(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("live/activity-top")
    Observable<ListModel<ActivityRank>> getActivityRank(@FieldMap Map<String, String> map);

    /**
     * roomId is sent as video_id and anchorId as pk_video_id. applyAccompaniment sends the same
     * roomId and wid, but sends the anchor as to_video_id.
     */
    @FormUrlEncoded
    @POST("live/pk-invite")
    Observable<CommonResult> invitePk(@Field("video_id") String roomId, @Field("wid") String wid,
                               @Field("pk_video_id") String anchorId);

    @FormUrlEncoded
    @POST("live/acc-apply")
    Observable<CommonResult> applyAccompaniment(@Field("video_id") String roomId, @Field("wid") String wid,
                                         @Field("to_video_id") String anchorId);

    @FormUrlEncoded
    @POST("live/redPaper-open")
    Observable<BaseResult> openRedPaper(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("live/live-vipList")
    Observable<ListModel<UserInfo>> getVipList(@FieldMap Map<String, String> map);

    /**
     * Types, statistics and the full list of red envelopes each use their own model:
     * RedEnvelopeType, RedEnvelopeData and RedEnvelope.
     */
    @FormUrlEncoded
    @POST("live/redPaper-type")
    Observable<ListModel<RedEnvelopeType>> getRedPaperTypes(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("live/redPaper-census")
    Observable<ListModel<RedEnvelopeData>> getRedPaperCensus(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("live/redPaper-allList")
    Observable<ListModel<RedEnvelope>> getAllRedPapers(@FieldMap Map<String, String> map);

    /**
     * Only offset is sent, with no live_id or wid, unlike most live endpoints.
     */
    @FormUrlEncoded
    @POST("live/live-merchantList")
    Observable<ListModel<Merchant>> getLiveMerchantList(@Field("offset") int offset);

    @FormUrlEncoded
    @POST("live/live-setAuxiliaryDefineList")
    Observable<CommonResult> setAuxiliaryDefineList(@FieldMap Map<String, String> map);

    /**
     * Parsed into FluxInfo, the same model that addLive and getLiveNotice return.
     */
    @FormUrlEncoded
    @POST("live/liveFlux-availableFlux")
    Observable<FluxInfo> getAvailableFlux(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("common/user-exchangeBalance")
    Observable<ListModel<PayType>> getExchangeBalance(@FieldMap Map<String, String> params);

    /**
     * 社区相关
     */

    @FormUrlEncoded
    @POST("community/liveClass-addLive")
    Observable<FluxInfo> addLive(@FieldMap Map<String, String> params);

    /**
     * The product list, hot products and product slide all parse into Commodity lists, each from a
     * different path.
     */
    @FormUrlEncoded
    @POST("community/liveClass-productList")
    Observable<ListModel<Commodity>> getProductList(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("community/liveClass-liveNotice")
    Observable<FluxInfo> getLiveNotice(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("community/liveClass-nearbyShopList")
    Observable<ListModel<Shop>> getNearbyShops(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("community/liveClass-postLive")
    Observable<BaseResult> postLive(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("community/hotProduct-list")
    Observable<ListModel<Commodity>> getHotProducts(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("community/liveClass-barrage")
    Observable<ListModel<ChatMsg>> getBarrage(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("community/liveClass-updateBatch")
    Observable<BaseResult> updateLiveClassBatch(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("community/liveClass-focus")
    Observable<CommonResult> focusLiveClass(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("community/liveClass-productSlide")
    Observable<ListModel<Commodity>> getProductSlide(@FieldMap Map<String, String> map);

    /**
     * groupId is sent as group_id. unbindTrans also identifies the link by group_id, while
     * bindTrans names the other room with trans_live_id.
     */
    @FormUrlEncoded
    @POST("community/liveClass-productTypeNew")
    Observable<ListModel<CommodityTab>> getProductTypes(@Field("live_id") String liveId, @Field("wid") String wid,
                                                 @Field("group_id") String groupId);

    @FormUrlEncoded
    @POST("community/liveClass-transBind")
    Observable<BaseResult> bindTrans(@Field("live_id") String liveId, @Field("wid") String wid,
                              @Field("trans_live_id") String transLiveId);

    @FormUrlEncoded
    @POST("community/liveClass-transUnbind")
    Observable<BaseResult> unbindTrans(@Field("live_id") String liveId, @Field("wid") String wid,
                                @Field("group_id") String groupId);

    /**
     * 推广
     */

    @FormUrlEncoded
    @POST("user/promotion-me")
    Observable<CommonResult> getMyPromotion(@FieldMap Map<String, String> map);

    /**
     * The promotion ranking and the promotion log both parse into lists of Invitation.
     */
    @FormUrlEncoded
    @POST("user/promotion-top")
    Observable<ListModel<Invitation>> getPromotionTop(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("user/promotion-log")
    Observable<ListModel<Invitation>> getPromotionLog(@FieldMap Map<String, String> map);

    /**
     * 音乐
     */

    @FormUrlEncoded
    @POST("music/music-list")
    Observable<ListModel<MusicAlbum>> getMusicAlbumList(@Field("ext") String ext);

    /**
     * The keyword goes in a field named keywords; a null keyword leaves the field out instead of
     * sending an empty one.
     */
    @FormUrlEncoded
    @POST("music/music-search")
    Observable<ListModel<Music>> searchMusic(@Field("keywords") String keyword);

    /**
     * 素材
     */

    @FormUrlEncoded
    @POST("market/material-home")
    Observable<UserMaterial> getMaterialHome(@Field("wid") String wid, @Field("unid") String unid, @Field("user_id") String userId);

    /**
     * type and offset are ints and always sent, while a null wid or user_id is left out; the
     * parameter user_id keeps the field's own spelling.
     */
    @FormUrlEncoded
    @POST("market/material-list")
    Observable<ListModel<CommodityMaterial>> listMaterials(@Field("type") int type, @Field("wid") String wid,
                                                    @Field("user_id") String user_id, @Field("offset") int offset);

    /**
     * Identifies the material by id plus wid and unid, and parses the reply into
     * CommodityMaterialExtra.
     */
    @FormUrlEncoded
    @POST("market/material-info")
    Observable<CommodityMaterialExtra> getMaterialInfo(@Field("id") String id, @Field("wid") String wid,
                                                @Field("unid") String unid);

    /**
     * Only the material id is sent, without wid or unid.
     */
    @FormUrlEncoded
    @POST("market/material-del")
    Observable<BaseResult> deleteMaterial(@Field("id") String id);

    /**
     * Labels come back as UserMaterial.Label, the nested type of the model returned by
     * getMaterialHome; ApiDefaults.getCommodityMaterialInit sends an empty ext by default.
     */
    @FormUrlEncoded
    @POST("market/material-init")
    Observable<ListModel<UserMaterial.Label>> getCommodityMaterialInit(@Field("ext") String ext);

    @FormUrlEncoded
    @POST("market/material-post")
    Observable<CommonResult> postMaterial(@FieldMap Map<String, String> map);

    /**
     * 检查版本更新信息
     *
     * @return 版本信息 {@link VersionInfo}
     */
    @FormUrlEncoded
    @POST("app/user/checkUpdate")
    Observable<VersionInfo> checkVersion(@Field("ext") String ext);

    /**
     * Each helper takes the Api to call, an ext value, a bit mask and a handler object, and
     * returns the delegated method's Observable without its type argument.
     */
    final class ApiDefaults {
        /**
         * Example: mask 1 sends an empty ext, while mask 0 or 2 sends the given ext, because only
         * bit 0 is tested.
         */
        public static Observable checkVersion(Api api, String ext, int mask, Object handler) {
            // The handler check runs before any default is applied, so a non-null handler fails
            // even with mask 0.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: checkVersion");
            }
            if ((mask & 1) != 0) {
                ext = "";
            }
            return api.checkVersion(ext);
        }

        /**
         * Same pattern as checkVersion, defaulting ext to an empty string for
         * getCommodityMaterialInit.
         */
        public static Observable getCommodityMaterialInit(Api api, String ext, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getCommodityMaterialInit");
            }
            if ((mask & 1) != 0) {
                ext = "";
            }
            return api.getCommodityMaterialInit(ext);
        }

        /**
         * Delegates to getCommunityMerchantList, which is declared after this class, with the same
         * empty-string default.
         */
        public static Observable getCommunityMerchantList(Api api, String ext, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getCommunityMerchantList");
            }
            if ((mask & 1) != 0) {
                ext = "";
            }
            return api.getCommunityMerchantList(ext);
        }

        public static Observable getLiveProtocol(Api api, String ext, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getLiveProtocol");
            }
            if ((mask & 1) != 0) {
                // The only default here that is not an empty string.
                ext = "no";
            }
            return api.getLiveProtocol(ext);
        }

        public static Observable getMusicAlbumList(Api api, String ext, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getMusicAlbumList");
            }
            if ((mask & 1) != 0) {
                ext = "";
            }
            return api.getMusicAlbumList(ext);
        }
    }

    /**
     * Reached directly or through ApiDefaults.getCommunityMerchantList; the reply uses the
     * Merchant model, like getLiveMerchantList.
     */
    @FormUrlEncoded
    @POST("app/user/live-merchant")
    Observable<ListModel<Merchant>> getCommunityMerchantList(@Field("ext") String ext);

    /**
     * Sends live_id, wid and the int offset, which is always present.
     */
    @FormUrlEncoded
    @POST("live/live-prohibitSpeakersList")
    Observable<ListModel<UserInfo>> getProhibitedSpeakers(@Field("live_id") String liveId, @Field("wid") String wid, @Field("offset") int offset);

    /**
     * userIds goes out as one user_ids string. This interface does no joining, so the caller
     * passes it already formatted.
     */
    @FormUrlEncoded
    @POST("live/live-memSet")
    Observable<BaseResult> setLiveMembers(@Field("live_id") String liveId, @Field("wid") String wid, @Field("user_ids") String userIds);

    @FormUrlEncoded
    @POST("live/live-giftsInit")
    Observable<GiftRankInit> initGiftRank(@Field("live_id") String liveId, @Field("wid") String wid);
}
