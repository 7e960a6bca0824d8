package com.rensatro.tklive.activity;

import com.rensatro.tklive.model.CommonResult;
import com.blankj.utilcode.util.LogUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

// Replaces the JSON payload of a result with its "content" string.
final class ContentExtractor implements Function<CommonResult, ObservableSource<? extends CommonResult>> {
   public static final ContentExtractor INSTANCE = new ContentExtractor();

   @Override
   public final Observable<CommonResult> apply(CommonResult result) {
      LogUtils.i(result);
      // Empty data passes through unchanged. Non-empty data must be a JSON object, otherwise
      // parsing throws and the error reaches the subscriber.
      if (result.getData().length() > 0) {
         JsonElement root = new JsonParser().parse(result.getData());
         JsonElement content = root.getAsJsonObject().get("content");
         String data;
         // A missing or null "content" key becomes an empty string, which the subscriber skips.
         if (content == null || content.isJsonNull() || (data = content.getAsString()) == null) {
            data = "";
         }

         result.setData(data);
      }

      return Observable.just(result);
   }
}
