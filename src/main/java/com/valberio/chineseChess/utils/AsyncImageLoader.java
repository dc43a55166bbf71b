/*
 * Fetches drawables from URLs on ChessApplication.pool and caches them by URL behind soft
 * references, so the garbage collector may reclaim them under memory pressure. loadDrawable
 * returns a live cached drawable at once; otherwise it returns null and later delivers the
 * download through a Handler to the ImageCallback. loadImage wraps that for an ImageView, setting
 * a cached image directly and leaving later delivery to the callback it passes.
 */
package com.valberio.chineseChess.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.valberio.chineseChess.ChessApplication;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageLoader {

    /**
     * Synchronized because the download tasks write entries while callers read them.
     */
    private static Map<String, SoftReference<Drawable>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>(32));

    public interface ImageCallback{
        public void imageLoaded(Drawable imageDrawable);
    }

    /**
     * 异步加载图片资源
     */
    public static Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback){
        // 是否缓存中存在
        if(imageCache.containsKey(imageUrl)){
            SoftReference<Drawable> softReference = imageCache.get(imageUrl);
            // A key can map to a cleared reference, or to one holding null after a failed
            // download; both fall through to a fresh load.
            if(softReference.get() != null){
                // 直接返回
                return softReference.get();
            }
        }

        // 加载完成后回调
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message message) {
                imageCallback.imageLoaded((Drawable)message.obj);
            }
        };

        // 异步加载图片并加入缓存
        ChessApplication.pool.execute(new Thread(){
            @Override
            public void run() {
                Drawable drawable = loadImageFromUrl(imageUrl);
                imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
                Message message = handler.obtainMessage(0, drawable);
                handler.sendMessage(message);
            }
        });

        return null;
    }

    public static void loadImage(final String imageUrl, final ImageView imageView){
        Drawable drawable = loadDrawable(imageUrl,new CallbackImpl(imageView));
        if(drawable != null){
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * 从网络加载图片.
     */
    protected static Drawable loadImageFromUrl(String imageUrl){
        Drawable drawable = null;
        try {
            InputStream is = new URL(imageUrl).openStream();
            drawable = Drawable.createFromStream(is, "src");
            is.close();
        } catch (Exception e){
            e.printStackTrace();
        }
        return drawable;
    }

}
