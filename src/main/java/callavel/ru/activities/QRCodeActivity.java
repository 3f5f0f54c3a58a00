package callavel.ru.activities;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.qrcode.QRCodeReader;

import callavel.ru.R;

import java.io.IOException;

/**
 * Built-in QR scanner, used when no app handles "la.droid.qr.scan". It shows the camera preview
 * and decodes each preview frame; the first decoded text is returned as RESULT_OK with the extra
 * "com.google.zxing.result". Without a camera it returns RESULT_CANCELED.
 */
public class QRCodeActivity extends SherlockActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String EXTRA_RESULT = "com.google.zxing.result";

    private Camera mCamera;
    private SurfaceHolder mHolder;
    private boolean mHasSurface = false;
    private final QRCodeReader mReader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        SurfaceView preview = (SurfaceView) findViewById(R.id.qrcodePreview);
        mHolder = preview.getHolder();
        mHolder.addCallback(this);
        // Needed before Android 3.0 for a camera preview surface; ignored later.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Log.d(getClass().getName(), "Camera.open failed: " + e.getMessage());
            mCamera = null;
        }
        if (mCamera == null) {
            Toast.makeText(this, getString(R.string.qrcode_no_camera), Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mCamera.setPreviewCallback(this);
        if (mHasSurface) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
    }

    /**
     * Preview frames come in the camera's default NV21 format, whose first width*height bytes are
     * the luminance plane that the QR reader needs.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Result result;
        try {
            result = mReader.decode(bitmap);
        } catch (ReaderException e) {
            // No QR code in this frame; wait for the next one.
            return;
        } finally {
            mReader.reset();
        }

        Log.d(getClass().getName(), "decoded: " + result.getText());
        releaseCamera();
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_RESULT, result.getText());
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
