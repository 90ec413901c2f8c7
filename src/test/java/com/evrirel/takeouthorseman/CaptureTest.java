/*
 * Feeds a synthetic camera frame holding a QR code into the capture screen's frame analyzer and
 * checks the decoded text returned as the activity result. A CameraConfig subclass catches the
 * ImageAnalysis the scanner builds. Once the camera has started, its analyzer is read by
 * reflection and called from a separate thread. The frame and its planes are dynamic proxies
 * returning fixed sizes and buffers, and the camera provider is shut down after each test.
 */
package com.evrirel.takeouthorseman;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Rect;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.evrirel.takeouthorseman.ui.CustomCaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.king.zxing.config.CameraConfig;

import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

/** The capture screen decodes a bag's QR code from a camera frame and hands it back. */
public class CaptureTest extends AppTest {
    /**
     * The 300-pixel code in this frame leaves margins of 170 px left and right and 90 px top and
     * bottom.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    /** Keeps the frame analysis that the scanner sets up, as the camera would feed it. */
    private static class Camera extends CameraConfig {
        /**
         * volatile so the analysis written by whichever thread builds it is seen by waitFor's
         * polling on the test thread.
         */
        volatile ImageAnalysis analysis;

        @Override
        public ImageAnalysis options(ImageAnalysis.Builder builder) {
            // super.options builds the analysis unchanged; keeping the result is the only
            // addition.
            analysis = super.options(builder);
            return analysis;
        }
    }

    /** A camera frame (YUV_420_888) whose luminance shows the QR code of text, centred. */
    private static ImageProxy frame(String text) throws Exception {
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        byte[] luminance = new byte[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int qx = x - (WIDTH - 300) / 2;
                int qy = y - (HEIGHT - 300) / 2;
                // Outside the code square every pixel is white. Inside, a set matrix bit is black
                // (0) and a clear one white (255).
                boolean dark = qx >= 0 && qy >= 0 && qx < 300 && qy < 300 && qr.get(qx, qy);
                // Row-major: row y starts at y × WIDTH, matching the row stride given to the
                // plane.
                luminance[y * WIDTH + x] = (byte) (dark ? 0 : 255);
            }
        }
        ImageProxy.PlaneProxy plane0 = plane(luminance, WIDTH);
        // One zeroed buffer serves both chroma planes: a quarter of the pixels with half the row
        // stride, as 4:2:0 subsampling gives.
        ImageProxy.PlaneProxy chroma = plane(new byte[WIDTH * HEIGHT / 4], WIDTH / 2);
        ImageInfo info = (ImageInfo) Proxy.newProxyInstance(ImageInfo.class.getClassLoader(), new Class<?>[]{ImageInfo.class},
                (proxy, method, args) -> method.getReturnType() == long.class ? 0L : method.getReturnType() == int.class ? 0 : null);
        return (ImageProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(), new Class<?>[]{ImageProxy.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getFormat": return ImageFormat.YUV_420_888;
                        case "getWidth": return WIDTH;
                        case "getHeight": return HEIGHT;
                        case "getPlanes": return new ImageProxy.PlaneProxy[]{plane0, chroma, chroma};
                        case "getCropRect": return new Rect(0, 0, WIDTH, HEIGHT);
                        case "getImageInfo": return info;
                        // Any other call, close included, returns null and does nothing.
                        default: return null;
                    }
                });
    }

    private static ImageProxy.PlaneProxy plane(byte[] bytes, int rowStride) {
        return (ImageProxy.PlaneProxy) Proxy.newProxyInstance(ImageProxy.PlaneProxy.class.getClassLoader(),
                new Class<?>[]{ImageProxy.PlaneProxy.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRowStride": return rowStride;
                        case "getPixelStride": return 1;
                        // Every method but the two strides, getBuffer among them, returns a fresh
                        // wrapper over the same bytes, so each caller reads from position 0.
                        default: return ByteBuffer.wrap(bytes);
                    }
                });
    }

    @After
    public void releaseCamera() throws Exception {
        // Shuts down the process-wide camera provider so the next test's startCamera begins
        // afresh.
        ProcessCameraProvider.getInstance(app).get().shutdownAsync().get();
    }

    @Test
    public void decodesTheBagQrCode() throws Exception {
        CustomCaptureActivity capture = open(CustomCaptureActivity.class);
        Camera camera = new Camera();
        capture.getCameraScan().setCameraConfig(camera);
        capture.getCameraScan().startCamera();
        // The analysis may exist before its analyzer is set, so both are checked.
        waitFor("the frame analysis", () -> camera.analysis != null && analyzer(camera.analysis) != null);

        // analyze runs on a plain thread rather than the main thread. join waits for the decoding,
        // and waitFor then lets the main thread act on the result.
        Thread cameraThread = new Thread(() -> {
            try {
                analyzer(camera.analysis).analyze(frame("http://iot.vendor.example/bag?sn=A1001"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        cameraThread.start();
        cameraThread.join();
        waitFor("the result", capture::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals("http://iot.vendor.example/bag?sn=A1001", shadowOf(capture).getResultIntent().getStringExtra("SCAN_RESULT"));
    }

    private static ImageAnalysis.Analyzer analyzer(ImageAnalysis analysis) {
        try {
            // The field name comes from CameraX's ImageAnalysis; if it is absent, the lookup fails
            // the test as an AssertionError.
            Field field = ImageAnalysis.class.getDeclaredField("mSubscribedAnalyzer");
            field.setAccessible(true);
            return (ImageAnalysis.Analyzer) field.get(analysis);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
