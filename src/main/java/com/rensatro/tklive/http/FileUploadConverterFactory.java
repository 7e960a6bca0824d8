/*
 * Turns the File argument of any Retrofit method annotated with @FileUpload into a multipart form
 * body. For every other method the factory returns null, so Retrofit falls through to the next
 * converter, the Gson one added after it in HttpClientConfig.
 */
package com.rensatro.tklive.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.landalin.xlib.download.Downloader;
import com.landalin.xlib.http.download.FileUpload;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * 文件上传流 转换器
 */
class FileUploadConverterFactory extends Converter.Factory {

    static FileUploadConverterFactory create() {
        return new FileUploadConverterFactory();
    }

    @Nullable
    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        // Only method annotations are checked, not the parameter or its type, so the @Body of a
        // @FileUpload method has to be a File for the conversion to work.
        for (Annotation methodAnnotation : methodAnnotations) {
            if (methodAnnotation instanceof FileUpload) {
                return new FileBodyConverter();
            }
        }
        return null;
    }

    public static class FileBodyConverter implements Converter<File, RequestBody> {

        @Nullable
        @Override
        public RequestBody convert(@NonNull File value) throws IOException {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            // Every upload carries type images and name file whatever the file is; only the file
            // part's MIME type comes from the file's path.
            builder.addFormDataPart("type", "images");
            builder.addFormDataPart("name", "file");
            String fileName = value.getName();
            String mimeType = Downloader.getMimeType(value.getPath());
            builder.addFormDataPart("file", fileName, RequestBody.create(MediaType.parse(mimeType), value));
            return builder.build();
        }
    }

}
