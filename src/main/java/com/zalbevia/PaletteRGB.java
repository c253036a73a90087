/*
 * Exposes a React Native method that takes an image URI string, decodes a downsampled copy through
 * the content resolver, and re-encodes it as JPEG until it is no larger than about 1 MB. It then
 * runs the AndroidX Palette library on that bitmap in the background and resolves the JavaScript
 * promise with the vibrant swatch's R, G and B values. If there is no vibrant swatch, it resolves
 * pure red. If the image cannot be read, it rejects the promise instead.
 */
package com.zalbevia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.palette.graphics.Palette;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@ReactModule(name = PaletteRGB.MODULE_NAME)
public class PaletteRGB extends ReactContextBaseJavaModule {
    public static final String MODULE_NAME = "PaletteRGB";
    public static final String RTC_NAME = "PaletteRGB";
    /**
     * Held so that getBitmapFromUri can reach the content resolver.
     */
    private final ReactApplicationContext mContext;
    private static final String TAG = "PaletteRGB";


    public PaletteRGB(ReactApplicationContext reactContext) {
        super(reactContext);

        this.mContext = reactContext;
    }

    @ReactMethod
    public void getPictureRGB(String path, final Promise promise) {
        Log.i(TAG, "调用原生getPictureRGB");
        // The image is decoded once for the null check and again for Palette, so each call reads
        // the stream four times.
        if(getBitmapFromUri(path) != null){
            Log.i(TAG, "getBitmapFromUri success");
            // Palette.generate with a listener runs off the calling thread, and the promise is
            // settled only inside onGenerated.
            Palette.from(getBitmapFromUri(path)).generate(new Palette.PaletteAsyncListener() {
                @Override
                public void onGenerated(@NonNull Palette palette) {
                    Palette.Swatch vibrantSwatch = palette.getVibrantSwatch();
                    promise.resolve(getWritableMap(vibrantSwatch));
                }

            });

        }else {
            Log.i(TAG, "getBitmapFromUri failed");
            // The error code and message are what JavaScript receives when decoding returns null,
            // including when an exception was swallowed.
            promise.reject("100001", "获取本地图片失败");
        }

            }

    private WritableMap getNullSwatchMap() {
        WritableMap map = Arguments.createMap();
        map.putInt("R",255);
        map.putInt("G",0);
        map.putInt("B",0);
        return null;
    }

    @NonNull
    private WritableMap getWritableMap(Palette.Swatch vibrantSwatch) {
        WritableMap map = Arguments.createMap();
        if(vibrantSwatch != null){
            int vibrant = vibrantSwatch.getRgb();
            // Color.red, Color.green and Color.blue take bits 16–23, 8–15 and 0–7, so 0xFF3366CC
            // gives 51, 102 and 204.
            int red = Color.red(vibrant);
            int green = Color.green(vibrant);
            int blue = Color.blue(vibrant);
            Log.i(TAG, "vibrant:" + vibrantSwatch.getRgb() + " ,red:" + red + " ,green:" + green + " ,blue:" + blue);


            map.putInt("R",red);
            map.putInt("G",green);
            map.putInt("B",blue);

        }else {
            map.putInt("R",255);
            map.putInt("G",0);
            map.putInt("B",0);
        }
        return map;
    }

    //用于对图片进行解析，主要是通过uri解析
    private Bitmap getBitmapFromUri(String pathFile){
        Uri uri = Uri.parse(pathFile);
        Log.i(TAG, "通过pathFIle获取文件uri:" + uri);
        try {
        final InputStream inputStream = mContext.getContentResolver().openInputStream(uri);
        final BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels; the stream is
        // consumed, so a second stream is opened for the real decode.
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;                     //optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(inputStream, null, onlyBoundsOptions);
        inputStream.close();
        final int originalWidth = onlyBoundsOptions.outWidth;
        final int originalHeight = onlyBoundsOptions.outHeight;
        // BitmapFactory reports -1 when it cannot read the image header.
        if ((originalWidth == -1) || (originalHeight == -1)) {
            return null;
        }
        //图片分辨率以480x800为标准
        float hh = 800f;//这里设置高度为800f
        float ww = 480f;//这里设置宽度为480f
        int be = 1;//be=1表示不缩放
        // The sample factor follows the longer side, so 1920x1080 gives (int)(1920/480) = 4; a
        // square image matches neither branch and keeps 1.
        if (originalWidth > originalHeight && originalWidth > ww) { //如果宽度大的话根据宽度固定大小缩放
            be = (int) (originalWidth / ww);
        } else if (originalWidth < originalHeight && originalHeight > hh) { //如果高度高的话根据高度固定大小缩放
            be = (int) (originalHeight / hh);
        }
        if (be <= 0) be = 1;
        //比例压缩
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // The decoder may round this down to a power of two.
        bitmapOptions.inSampleSize = be;//设置缩放比例
        bitmapOptions.inDither = true;//optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        final InputStream inputStream2 = mContext.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream2, null, bitmapOptions);
        inputStream2.close();
        //再进行质量压缩
        return compressImage(bitmap);//压缩好比例大小后再进行质量压缩
    } catch (final Exception ignored) {
    }
        return null;
    }

    /**
     * 图片质量压缩方法
     *
     * @param bitmap
     */
    private Bitmap compressImage(Bitmap bitmap) {
        //100表示不压缩，把压缩后的数据存放到baos中
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // Integer division means the loop runs only once the size reaches 1,049,600 bytes. Its
        // first pass re-encodes at 100, and each later pass is 10 lower.
        while (baos.toByteArray().length / 1024 > 1024) {
            //循环判断如果压缩后图片是否大于1M,如果不大于就不压缩了
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;
        }

        InputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        // Decoding the compressed bytes gives a bitmap that carries JPEG artefacts, and that
        // bitmap is what Palette sees.
        return BitmapFactory.decodeStream(isBm, null, null);
    }

    @Override
    @NonNull
    public String getName() {
        return RTC_NAME;
    }

}
