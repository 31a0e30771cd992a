// Stand-in for the host's GPU, compositor and video decoder, which Robolectric lacks: a TextureView gets a
// SurfaceTexture once attached and laid out; a MediaPlayer with a Surface posts the frame at its position (decoded by
// the host's MediaMetadataRetriever, which takes a clip opened by path or by descriptor) to that Surface's
// SurfaceTexture; eglSwapBuffers on a window surface made on a TextureView's SurfaceTexture shows the frame its GL
// thread last latched. GL's own drawing is not redone: the view shows that frame fitted to its size. A GL thread's
// display frames take real time as well as host time. Robolectric's EGL14/GLES20 shadows serve the rest of the GL calls.
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Looper;
import android.view.Choreographer;
import android.view.Surface;
import android.view.TextureView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedChoreographer;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public final class VideoStandIn {
    private VideoStandIn() {
    }

    /** A TextureView: its SurfaceTexture comes at its first layout while attached; it shows and copies out the frame swapped to it. */
    @Implements(TextureView.class)
    public static class TextureViewShadow extends ShadowTextureView {
        private static final Map<SurfaceTexture, TextureViewShadow> OWNERS = Collections.synchronizedMap(new WeakHashMap<>());
        @RealObject
        private TextureView view;
        private volatile Bitmap shown;

        @Implementation
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            if (view.getSurfaceTexture() == null && view.isAttachedToWindow() && width > 0 && height > 0) {
                SurfaceTexture surface = new SurfaceTexture(false);
                surface.setDefaultBufferSize(width, height);
                ReflectionHelpers.setField(view, "mSurface", surface);
                OWNERS.put(surface, this);
                if (view.getSurfaceTextureListener() != null) {
                    view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, width, height);
                }
            } else {
                reflector(TextureViewReflector.class, view).onSizeChanged(width, height, oldWidth, oldHeight);
            }
        }

        @Implementation
        protected void draw(Canvas canvas) {
            reflector(TextureViewReflector.class, view).draw(canvas);
            if (shown != null) {
                fit(shown, canvas, view.getWidth(), view.getHeight());
            }
        }

        @Implementation
        protected Bitmap getBitmap(Bitmap bitmap) {
            if (bitmap != null && view.isAvailable() && shown != null) {
                fit(shown, new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight());
            }
            return bitmap;
        }

        private void show(Bitmap frame) {
            shown = frame;
            view.post(() -> {
                SurfaceTexture surface = view.getSurfaceTexture();
                if (surface != null && view.getSurfaceTextureListener() != null) {
                    view.getSurfaceTextureListener().onSurfaceTextureUpdated(surface);
                }
                view.invalidate();
            });
        }

        private static void fit(Bitmap frame, Canvas canvas, int width, int height) {
            Matrix matrix = new Matrix();
            matrix.setRectToRect(new RectF(0, 0, frame.getWidth(), frame.getHeight()), new RectF(0, 0, width, height),
                    Matrix.ScaleToFit.CENTER);
            canvas.drawBitmap(frame, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        }

        @Resetter
        public static void reset() {
            OWNERS.clear();
        }
    }

    @ForType(TextureView.class)
    public interface TextureViewReflector {
        @Direct
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);

        @Direct
        void draw(Canvas canvas);
    }

    /**
     * The display's frames on a GL thread: Robolectric hands a Choreographer its frame at once and moves the host's
     * clock on by a frame; here the frame also takes that long in real time, so a thread drawing frame after frame
     * keeps the host's clock near real time.
     */
    @Implements(Choreographer.class)
    public static class ChoreographerShadow extends ShadowPausedChoreographer {
        @RealObject
        private Choreographer choreographer;

        @Implementation
        protected void postFrameCallbackDelayed(Choreographer.FrameCallback callback, long delayMillis) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                try {
                    Thread.sleep(getFrameDelay().toMillis());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            reflector(ChoreographerDirect.class, choreographer).postFrameCallbackDelayed(callback, delayMillis);
        }
    }

    @ForType(Choreographer.class)
    public interface ChoreographerDirect {
        @Direct
        void postFrameCallbackDelayed(Choreographer.FrameCallback callback, long delayMillis);
    }

    /** A SurfaceTexture: holds the frame a producer queued; updateTexImage latches it for the calling GL thread. */
    @Implements(SurfaceTexture.class)
    public static class SurfaceTextureShadow extends ShadowSurfaceTexture {
        /** By the name a Surface made on it carries (Surface keeps only that). */
        private static final Map<String, WeakReference<SurfaceTexture>> BY_NAME = new ConcurrentHashMap<>();
        private static final ThreadLocal<Bitmap> LATCHED = new ThreadLocal<>();
        private volatile Bitmap queued;

        @Implementation
        protected void nativeInit(boolean detached, int texture, boolean singleBuffered, WeakReference<SurfaceTexture> self) {
            BY_NAME.put(self.get().toString(), self);
        }

        @Implementation
        protected void nativeUpdateTexImage() {
            LATCHED.set(queued);
        }

        @Resetter
        public static void reset() {
            BY_NAME.clear();
        }
    }

    /** EGL: a window surface remembers its SurfaceTexture; a swap shows the frame this thread last latched on its TextureView. */
    @Implements(EGL14.class)
    public static class EglShadow extends ShadowEGL14 {
        private static final Map<EGLSurface, SurfaceTexture> WINDOWS = new ConcurrentHashMap<>();
        private static final AtomicLong HANDLES = new AtomicLong(1000);

        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes, int offset) {
            EGLSurface surface = ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, HANDLES.incrementAndGet()));
            WINDOWS.put(surface, (SurfaceTexture) window);
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            Bitmap frame = SurfaceTextureShadow.LATCHED.get();
            TextureViewShadow view = TextureViewShadow.OWNERS.get(WINDOWS.get(surface));
            if (frame != null && view != null) {
                view.show(frame);
            }
            return true;
        }

        @Resetter
        public static void reset() {
            WINDOWS.clear();
        }
    }

    /**
     * The decoder: the frame at a time is the last one at or before it. A file opened by descriptor is the clip at the
     * path the descriptor is open on (Linux hosts name it under /proc/self/fd).
     */
    @Implements(MediaMetadataRetriever.class)
    public static class DecoderShadow extends ShadowMediaMetadataRetriever {
        @Implementation
        protected void setDataSource(FileDescriptor fd, long offset, long length) {
            Path file = Paths.get("/proc/self/fd", String.valueOf(ReflectionHelpers.<Integer>getField(fd, "fd")));
            try {
                setDataSource(DataSource.toDataSource(Files.readSymbolicLink(file).toString()));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            Map<DataSource, Map<Long, Bitmap>> frames = ReflectionHelpers.getStaticField(ShadowMediaMetadataRetriever.class, "frames");
            Map<Long, Bitmap> clip = frames.get(ReflectionHelpers.<DataSource>getField(this, "dataSource"));
            long shown = -1;
            for (long time : clip == null ? Collections.<Long>emptySet() : clip.keySet()) {
                if (time <= timeUs && time > shown) {
                    shown = time;
                }
            }
            return super.getFrameAtTime(shown, option);
        }
    }

    /**
     * MediaPlayer: its length is the clip's, as the host's media framework reads it; once prepared, after a seek and
     * while playing (every 40 ms) it posts the frame at its position to its Surface's SurfaceTexture, and tells that
     * rendering started with the first.
     */
    @Implements(MediaPlayer.class)
    public static class PlayerShadow extends ShadowMediaPlayer {
        private String output;
        private String path;
        private boolean rendered;
        private final Runnable playing = new Runnable() {
            @Override
            public void run() {
                if (isReallyPlaying()) {
                    showFrame();
                    getHandler().postDelayed(this, 40);
                }
            }
        };

        @Implementation
        protected void _setVideoSurface(Surface surface) {
            output = surface == null ? null : ReflectionHelpers.getField(surface, "mName");
        }

        @Override
        public void doSetDataSource(DataSource source) {
            path = ReflectionHelpers.getField(source, "dataSource");
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                addMediaInfo(source, new MediaInfo(Integer.parseInt(duration), 0));
            }
            super.doSetDataSource(source);
        }

        @Override
        public void invokePreparedListener() {
            super.invokePreparedListener();
            showFrame();
        }

        @Override
        public void invokeSeekCompleteListener() {
            super.invokeSeekCompleteListener();
            showFrame();
        }

        @Override
        public void doStart() {
            super.doStart();
            getHandler().removeCallbacks(playing);
            getHandler().post(playing);
        }

        private void showFrame() {
            WeakReference<SurfaceTexture> target = output == null ? null : SurfaceTextureShadow.BY_NAME.get(output);
            SurfaceTexture texture = target == null ? null : target.get();
            if (texture == null || path == null) {
                return;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            Bitmap frame = retriever.getFrameAtTime(getCurrentPositionRaw() * 1000L, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
            if (frame == null) {
                return;
            }
            ((SurfaceTextureShadow) Shadow.extract(texture)).queued = frame;
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative", ClassParameter.from(WeakReference.class, target));
            if (!rendered) {
                rendered = true;
                invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            }
        }
    }
}
