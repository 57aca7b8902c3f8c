/*
 * Renders a web page off-screen and shows it as an image in home-screen widgets. onUpdate first
 * shows the plain widget layout, then starts UpdateWidgetsTask. That task attaches an invisible
 * overlay window and creates a WebView on the main thread, waits for the page to load and for a
 * layout at screen size, draws the view into a bitmap, and then tears down the window and WebView.
 * The waiting helpers pass main-thread callbacks to the background thread through futures, and
 * onMainThread blocks until a posted call finishes.
 */
package dmi.byvejr.vejret.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import dmi.byvejr.vejret.R;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;

public class WebWidget extends AppWidgetProvider {
    /**
     * Loads url on the main thread and returns a future that completes with the first finished
     * URL; below API N the future is null, so callers must check the SDK level before calling get.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static CompletableFuture<String> awaitLoadUrl(WebView webView, String url) {
        final CompletableFuture<String> future = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? new CompletableFuture<>() : null;
        new Handler(Looper.getMainLooper()).post(() -> {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // onPageFinished can fire more than once for one load, for example across
                        // redirects, so only the first report completes the future.
                        if (!future.isDone()) {
                            future.complete(url);
                        }
                    }
                }
            });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // If the future ends exceptionally, for instance when a caller cancels it, the
                // pending load is stopped on the main thread.
                future.whenComplete((finishedUrl, throwable) -> {
                    if (throwable != null) {
                        new Handler(Looper.getMainLooper()).post(webView::stopLoading);
                    }
                });
            }
            // The client is set before loading starts so the finish callback of this load cannot
            // be missed.
            webView.loadUrl(url);
        });
        return future;
    }

    /**
     * Immutable width and height pair, used for the display size.
     */
    private static class Size {
        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        private final int height;
        private final int width;
    }

    /**
     * Lays the WebView out at width by height on the main thread and returns a future that
     * completes on its visual state callback; like awaitLoadUrl it returns null below API N.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static CompletableFuture<Void> awaitLayout(WebView webView, int width, int height) {
        final CompletableFuture<Void> result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? new CompletableFuture<>() : null;
        new Handler(Looper.getMainLooper()).post(() -> {
            webView.postVisualStateCallback(0L, new WebView.VisualStateCallback() {
                @Override
                public void onComplete(long requestId) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Only the first callback completes the future; the request id passed to
                        // onComplete is ignored.
                        if (!result.isDone()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                result.complete(null);
                            }
                        }
                    }
                }
            });
            // This layout fixes the size that drawToBitmap later reads through getWidth and
            // getHeight.
            webView.layout(0, 0, width, height);
        });
        return result;
    }

    /**
     * Returns the default display size in pixels, or 0 by 0 when no WindowManager service is
     * available.
     */
    private static Size screenSize(Context context) {
        WindowManager windowManager = (WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            return new Size(size.x, size.y);
        } else {
            return new Size(0, 0);
        }
    }

    private static Bitmap drawToBitmap(WebView webView) {
        // createBitmap throws when either dimension is zero, for example if the view was never
        // laid out; doInBackground catches that, and no bitmap results.
        Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        webView.draw(canvas);
        return bitmap;
    }

    private static boolean addToWindowManager(ViewGroup viewGroup) {
        try {
            WindowManager windowManager = (WindowManager)
                    viewGroup.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                // A 0 by 0, non-focusable, non-touchable window gives the FrameLayout and its
                // WebView a window to attach to without taking space or input; the overlay types
                // need the overlay permission.
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                        0, 0,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.OPAQUE);
                windowManager.addView(viewGroup, layoutParams);
                return true;
            }
        } catch (Exception exception) {
            // Any failure from addView, such as a missing overlay permission, is logged and
            // reported as false, so doInBackground skips rendering.
            exception.printStackTrace();
        }
        return false;
    }

    private static void removeFromWindowManager(ViewGroup viewGroup) {
        try {
            WindowManager windowManager = (WindowManager)
                    viewGroup.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                windowManager.removeView(viewGroup);
            }
        } catch (Exception exception) {
            // Swallowing errors here, such as a view that is not attached, lets the cleanup in
            // doInBackground go on to destroy the WebView.
            exception.printStackTrace();
        }
    }


    /**
     * Runs the call on the main thread and waits for its result. The overlay window and the
     * WebView belong to the thread that makes them, and their later calls run on the main thread.
     */
    private static <T> T onMainThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Handler(Looper.getMainLooper()).post(task);
        // get blocks the caller until the main looper runs the task and rethrows any exception
        // from call wrapped in ExecutionException; calling this from the main thread itself would
        // wait forever.
        return task.get();
    }

    private static void updateViews(AppWidgetManager appWidgetManager, final int[] appWidgetIds, RemoteViews views) {
        // Every id receives the same RemoteViews; an empty array updates nothing.
        for (int appWidgetId: appWidgetIds)
        {
            Log.d("dmi", "webwidget called");
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Renders off the main thread and applies the result on it; each instance serves one onUpdate
     * call.
     */
    private static class UpdateWidgetsTask extends AsyncTask<Void, Void, RemoteViews> {
        private final Context context;
        private final AppWidgetManager appWidgetManager;
        private final int[] appWidgetIds;
        /**
         * A field rather than a local, because it is assigned inside the try block and read by the
         * cleanup lambda, which cannot capture a reassigned local.
         */
        private WebView webView;

        UpdateWidgetsTask(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetIds = appWidgetIds;
        }

        // Renders the page in an off-screen WebView and returns it as a widget bitmap.
        @Override
        protected RemoteViews doInBackground(Void... unused) {
            Bitmap bitmap = null;
            try {
                ViewGroup viewGroup = new FrameLayout(context);
                // Rendering and cleanup happen only when the overlay window was added.
                if (onMainThread(() -> addToWindowManager(viewGroup))) {
                    try {
                        webView = onMainThread(() -> new WebView(context));
                        // Not awaited: this post and the load post in awaitLoadUrl go to the same
                        // main looper queue in order, so the WebView is in the layout before
                        // loading starts.
                        new Handler(Looper.getMainLooper()).post(() -> viewGroup.addView(webView));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                           awaitLoadUrl(webView, "https://stackoverflow.com/?questions").get();
                        }
                        Size screenSize = screenSize(context);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            awaitLayout(webView, screenSize.getWidth(), screenSize.getHeight()).get();
                        }
                        bitmap = drawToBitmap(webView);
                    } finally {
                        // Runs in finally so the overlay window is removed and the WebView
                        // destroyed even when rendering throws.
                        onMainThread(() -> {
                            removeFromWindowManager(viewGroup);
                            // Null when WebView creation failed before the assignment.
                            if (webView != null) {
                                webView.destroy();
                            }
                            return null;
                        });
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            RemoteViews views = null;
            // Any failure, or an overlay that could not be added, leaves bitmap null and so
            // returns null views.
            if (bitmap != null) {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_yr);
                views.setImageViewBitmap(R.id.imageView, bitmap);
            }
            return views;
        }

        @Override
        protected void onPostExecute(RemoteViews views) {
            // A failed rendering leaves the layout that onUpdate showed.
            if (views != null) {
                updateViews(appWidgetManager, appWidgetIds, views);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        // The base layout is pushed at once, so the widget shows something while the page renders.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_yr);
        updateViews(appWidgetManager, appWidgetIds, views);
        // Started after the base update, so a rendered bitmap replaces that layout.
        new UpdateWidgetsTask(context, appWidgetManager, appWidgetIds).execute();
    }
}
