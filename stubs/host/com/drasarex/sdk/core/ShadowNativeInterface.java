// Stand-in for the AR SDK's native recognition engine (its libraries can't be had): a Robolectric shadow of NativeInterface.
package com.drasarex.sdk.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A key (.haf) holds the photo's size and its luminance on a GRID x GRID raster, normalised; the
 * codeview lists the .haf files of its directory. A camera frame (NV21) matches a key when its
 * luminance raster correlates with the key's at least MATCH. Handles are plain numbers.
 */
@Implements(NativeInterface.class)
public class ShadowNativeInterface {
    static final int GRID = 16;
    static final double MATCH = 0.9;
    /** Keys scoring below this are too plain to be recognised and are not written. */
    static final int MIN_SCORE = 20;

    static class Key {
        String name;
        int width;
        int height;
        double[] raster;
    }

    static class GalleryState {
        final Map<String, Key> index = new LinkedHashMap<>();
        final Map<String, Key> models = new LinkedHashMap<>();
        boolean realized;
        Key tracked;
        int targetId;
    }

    private static final Map<Long, java.lang.Object> handles = new HashMap<>();
    private static long nextHandle = 1;

    @Resetter
    public static synchronized void reset() {
        handles.clear();
        nextHandle = 1;
    }

    /**
     * Robolectric calls this empty method instead of NativeInterface's own static initializer, so
     * nothing in that initializer runs under this shadow.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    private static synchronized long add(java.lang.Object o) {
        handles.put(nextHandle, o);
        return nextHandle++;
    }

    private static synchronized long drop(long handle) {
        return handles.remove(handle) != null ? 0 : -1;
    }

    private static synchronized GalleryState gallery(long handle) {
        java.lang.Object o = handles.get(handle);
        return o instanceof GalleryState ? (GalleryState) o : o instanceof long[] ? gallery(((long[]) o)[0]) : null;
    }

    @Implementation protected static long createContext() { return add(new java.lang.Object()); }
    @Implementation protected static long contextRelease(long ctx) { return drop(ctx); }
    @Implementation protected static long createCameraCalib(long ctx) { return add(new java.lang.Object()); }
    @Implementation protected static void cameraCalibRelease(long calib) { drop(calib); }
    @Implementation protected static void getCalibInfo(long calib, int rotation, int flip) { }
    @Implementation protected static long createExclusionMask(long ctx) { return add(new java.lang.Object()); }
    @Implementation protected static void exclusionMaskRelease(long mask) { drop(mask); }
    @Implementation protected static long createPreprocessor(long ctx) { return add(new java.lang.Object()); }
    @Implementation protected static void preprocessorRelease(long pre) { drop(pre); }
    @Implementation protected static long createGallery(long ctx) { return add(new GalleryState()); }
    @Implementation protected static void galleryInitialize(long gal, int recog, int track) { }
    @Implementation protected static long createRecognizer(long ctx) { return add(new long[1]); }
    @Implementation protected static long createTracker(long ctx) { return add(new long[1]); }
    @Implementation protected static long createCodeBook(long ctx) { return add(new java.lang.Object()); }
    @Implementation protected static long createCodeView(long ctx) { return add(new java.lang.Object()); }
    @Implementation protected static int releaseCodeBook(long cb) { return (int) drop(cb); }
    @Implementation protected static int releaseCodeView(long cv) { return (int) drop(cv); }
    @Implementation protected static void release(long ptr) { drop(ptr); }

    @Implementation
    protected static void getGlProject(float near, float far, float[] glProject) {
        android.opengl.Matrix.perspectiveM(glProject, 0, 60, 640f / 480f, near, far);
    }

    /** Loads the keys the codeview lists, from dbDir. */
    @Implementation
    protected static synchronized int prepareVlad(long gal, long codeBook, long codeView, String dbDir, String codeViewPath) {
        GalleryState g = gallery(gal);
        File cv = new File(codeViewPath);
        if (g == null || !cv.exists()) {
            return -1;
        }
        try {
            for (String line : Files.readAllLines(cv.toPath(), StandardCharsets.UTF_8)) {
                Key key = readKey(new File(dbDir, line));
                g.index.put(key.name, key);
            }
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    @Implementation
    protected static synchronized void addModelDBFile(long gal, String dbPath, String modelFile, String modelId) {
        addModelHafFile(gal, new File(dbPath, modelFile).getPath());
    }

    @Implementation
    protected static synchronized void addModelHafFile(long gal, String hafPath) {
        try {
            Key key = readKey(new File(hafPath));
            gallery(gal).models.put(key.name, key);
        } catch (IOException e) {
            // an unreadable key is not added
        }
    }

    @Implementation protected static synchronized void galleryRealize(long gal) { gallery(gal).realized = true; }
    @Implementation protected static synchronized void galleryUnrealize(long gal) { gallery(gal).realized = false; }
    @Implementation protected static synchronized boolean isGalleryRealized(long gal) { return gallery(gal).realized; }
    @Implementation protected static synchronized int getModelCount(long gal) { return gallery(gal).models.size(); }
    @Implementation protected static synchronized void removeAllModels(long gal) { gallery(gal).models.clear(); }
    @Implementation protected static synchronized void removeModel(long gal, String modelId) { gallery(gal).models.remove(modelId); }

    @Implementation
    protected static synchronized void getModelInfo(long gal, String modelId, ModelInfo modelInfo) {
        Key key = gallery(gal).models.get(modelId);
        if (key != null) {
            modelInfo.name = key.name;
            modelInfo.width = key.width;
            modelInfo.height = key.height;
        }
    }

    @Implementation
    protected static synchronized void recognizerInitialize(long recog, long gal) {
        ((long[]) handles.get(recog))[0] = gal;
    }

    @Implementation
    protected static synchronized void trackerInitialize(long tracker, long gal) {
        ((long[]) handles.get(tracker))[0] = gal;
    }

    @Implementation
    protected static synchronized int recognize(long recog, long calib, long mask, long pre, byte[] img, int width, int height, TargetInfo[] targetInfos) {
        GalleryState g = gallery(recog);
        if (g == null || !g.realized || img == null || targetInfos.length == 0) {
            return 0;
        }
        double[] frame = frameRaster(img, width, height);
        Key best = null;
        double bestScore = MATCH;
        for (Key key : g.index.values()) {
            double c = correlate(frame, key.raster);
            if (c >= bestScore) {
                best = key;
                bestScore = c;
            }
        }
        if (best == null) {
            return 0;
        }
        g.models.put(best.name, best);
        g.tracked = best;
        g.targetId++;
        fill(targetInfos[0], g, 1);
        return 1;
    }

    /** Reports the recognised target as tracked (state 2) while frames still match it, else lost. */
    @Implementation
    protected static synchronized int track(long tracker, long calib, long pre, byte[] img, int width, int height, TargetInfo[] targetInfos) {
        GalleryState g = gallery(tracker);
        if (g == null || g.tracked == null || targetInfos.length == 0) {
            return 0;
        }
        boolean still = correlate(frameRaster(img, width, height), g.tracked.raster) >= MATCH;
        fill(targetInfos[0], g, still ? 2 : 0);
        if (!still) {
            g.tracked = null;
        }
        return 1;
    }

    @Implementation
    protected static synchronized void clearTargetList() {
        for (java.lang.Object o : handles.values()) {
            if (o instanceof GalleryState) {
                ((GalleryState) o).tracked = null;
            }
        }
    }

    /** The photo faces the camera, centred, at a distance where it fills most of the view. */
    private static void fill(TargetInfo info, GalleryState g, int state) {
        info.targetId = g.targetId;
        info.modelId = g.tracked.name;
        info.state = state;
        android.opengl.Matrix.setIdentityM(info.pose, 0);
        info.pose[14] = -1.3f * Math.max(g.tracked.width, g.tracked.height);
    }

    /** Scores the photo (its luminance contrast, 0..100) and writes its key when good enough. */
    @Implementation
    protected static int generatesKey(String imgPath, String keyPath) {
        BufferedImage img;
        try {
            img = ImageIO.read(new File(imgPath));
        } catch (IOException e) {
            img = null;
        }
        if (img == null) {
            return -1;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        double[] lum = new double[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = img.getRGB(x, y);
                lum[y * w + x] = 0.299 * (rgb >> 16 & 0xff) + 0.587 * (rgb >> 8 & 0xff) + 0.114 * (rgb & 0xff);
            }
        }
        double[] raster = raster(lum, w, h);
        int score = (int) Math.min(100, Math.round(normalise(raster)));
        if (score < MIN_SCORE) {
            return score;
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(keyPath))) {
            out.writeInt(w);
            out.writeInt(h);
            for (double v : raster) {
                out.writeDouble(v);
            }
        } catch (IOException e) {
            return -1;
        }
        return score;
    }

    /** Writes the codeview of the keys in hafDir: the .haf file names, one a line. */
    @Implementation
    protected static int generatesCodeView(String hafDir) {
        String[] names = new File(hafDir).list((dir, name) -> name.endsWith(KeyUtil.keyNamePostfix));
        if (names == null) {
            return -1;
        }
        Arrays.sort(names);
        try {
            Files.write(new File(hafDir, KeyUtil.codeViewFileName).toPath(), Arrays.asList(names), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    @Implementation
    protected static int deleteKeyForCodeView(String codeViewPath, String keyFile) {
        try {
            List<String> lines = new ArrayList<>(Files.readAllLines(new File(codeViewPath).toPath(), StandardCharsets.UTF_8));
            lines.remove(keyFile);
            Files.write(new File(codeViewPath).toPath(), lines, StandardCharsets.UTF_8);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    private static Key readKey(File haf) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(haf))) {
            Key key = new Key();
            key.name = haf.getName().substring(0, haf.getName().length() - KeyUtil.keyNamePostfix.length());
            key.width = in.readInt();
            key.height = in.readInt();
            key.raster = new double[GRID * GRID];
            for (int i = 0; i < key.raster.length; i++) {
                key.raster[i] = in.readDouble();
            }
            return key;
        }
    }

    private static double[] frameRaster(byte[] nv21, int w, int h) {
        double[] lum = new double[w * h];
        for (int i = 0; i < lum.length && i < nv21.length; i++) {
            lum[i] = nv21[i] & 0xff;
        }
        double[] raster = raster(lum, w, h);
        normalise(raster);
        return raster;
    }

    /** Averages the w x h luminance over GRID x GRID cells. */
    private static double[] raster(double[] lum, int w, int h) {
        double[] raster = new double[GRID * GRID];
        int[] count = new int[GRID * GRID];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int cell = (y * GRID / h) * GRID + x * GRID / w;
                raster[cell] += lum[y * w + x];
                count[cell]++;
            }
        }
        for (int i = 0; i < raster.length; i++) {
            raster[i] /= Math.max(1, count[i]);
        }
        return raster;
    }

    /** Makes the raster zero-mean and unit-deviation in place; returns the deviation it had. */
    private static double normalise(double[] raster) {
        double mean = 0;
        for (double v : raster) {
            mean += v / raster.length;
        }
        double var = 0;
        for (double v : raster) {
            var += (v - mean) * (v - mean) / raster.length;
        }
        double sd = Math.sqrt(var);
        for (int i = 0; i < raster.length; i++) {
            raster[i] = sd > 0 ? (raster[i] - mean) / sd : 0;
        }
        return sd;
    }

    private static double correlate(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += a[i] * b[i];
        }
        return sum / a.length;
    }
}
