/*
 * One static entry point to the util engines. Engines that hold no target are created once when
 * the class loads, and each no-argument method returns that shared instance. Methods that take an
 * ImageView, TextView, View, link or style wrap it in a new engine on every call. The private
 * constructor leaves only the static methods.
 */
package com.belsatro.sdk.util.engine;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

/**
 * Static front of the util engines. Engines without a view are shared; engines for a view, a link
 * or a style are made on every call.
 */
public final class BelsatroUtil {

    private static final ApiUtilEngine apiUtilEngine = new ApiUtilEngine();
    private static final ColorUtilEngine colorUtilEngine = new ColorUtilEngine();
    private static final FileUtilEngine fileUtilEngine = new FileUtilEngine();
    /**
     * The shared image and link engines have a null target; callers that need one use
     * image(ImageView) or link(String).
     */
    private static final ImageUtilEngine imageUtilEngine = new ImageUtilEngine(null);
    private static final LifecycleUtilEngine lifecycleUtilEngine = new LifecycleUtilEngine();
    private static final LinkEngine linkEngine = new LinkEngine(null);
    private static final ShareUtilEngine shareUtilEngine = new ShareUtilEngine();
    private static final SimpleTextUtilEngine simpleTextUtilEngine = new SimpleTextUtilEngine();
    private static final SimpleViewUtilEngine simpleViewUtilEngine = new SimpleViewUtilEngine();
    private static final TimeUtilEngine timeUtilEngine = new TimeUtilEngine();
    private static final WebUtilEngine webUtilEngine = new WebUtilEngine();

    private BelsatroUtil() {
    }

    public static ApiUtilEngine api() {
        return apiUtilEngine;
    }

    public static ColorUtilEngine color() {
        return colorUtilEngine;
    }

    public static FileUtilEngine file() {
        return fileUtilEngine;
    }

    public static ImageUtilEngine image() {
        return imageUtilEngine;
    }

    public static ImageUtilEngine image(ImageView imageView) {
        return new ImageUtilEngine(imageView);
    }

    public static LifecycleUtilEngine lifecycle() {
        return lifecycleUtilEngine;
    }

    /**
     * This engine holds no url, so its methods that read its own url have nothing to read, while
     * ones that take a url argument, such as isValidUrl, still work.
     */
    public static LinkEngine link() {
        return linkEngine;
    }

    public static LinkEngine link(@Nullable String url) {
        return new LinkEngine(url);
    }

    public static ShareUtilEngine share() {
        return shareUtilEngine;
    }

    /**
     * Unlike the other no-argument methods, this builds a new engine on each call.
     */
    public static StyleUtilEngine style() {
        return new StyleUtilEngine();
    }

    public static StyleUtilEngine style(@Nullable BelsatroStyle style) {
        return new StyleUtilEngine(style);
    }

    public static SimpleTextUtilEngine text() {
        return simpleTextUtilEngine;
    }

    /**
     * Returns TextUtilEngine, which acts on the given view, while text() returns
     * SimpleTextUtilEngine, which gives plain values.
     */
    public static TextUtilEngine text(TextView textView) {
        return new TextUtilEngine(textView);
    }

    public static TimeUtilEngine time() {
        return timeUtilEngine;
    }

    public static SimpleViewUtilEngine view() {
        return simpleViewUtilEngine;
    }

    /**
     * The type parameter keeps the view's own type in the returned engine.
     */
    public static <V extends View> ViewUtilEngine<V> view(V view) {
        return new ViewUtilEngine<>(view);
    }

    public static WebUtilEngine web() {
        return webUtilEngine;
    }
}
