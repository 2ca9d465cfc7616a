/*
 * Wraps an ML Kit barcode scanner set up for a chosen set of formats, and gives it bitmaps to
 * scan. Each analyze call runs detection asynchronously. On success it keeps only text barcodes
 * whose raw value is 12 or 14 characters long. For each one it plays a short acknowledgement tone
 * and passes the value to the activity's ssm object. The context must be a MainActivity, because
 * the success handler casts it to reach ssm.
 */
package org.syvolia.heiphossil.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

import org.syvolia.heiphossil.MainActivity;

public class BarAndQRCodeScanner {
    public Context context;
    public BarcodeScanner scanner;

    /*
          Bar and QR code scanner can analyse multiple formats in one process.
          The formats passed in barcodeFormats are combined by bitwise or (|).
     */
    public BarAndQRCodeScanner(Context context, int barcodeFormats) {
        this.context = context;
        BarcodeScannerOptions options =
                new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(barcodeFormats)
                        .build();

        scanner = BarcodeScanning.getClient(options);
    }

    public void analyze(Bitmap bitmap) {
        // A rotation of 0 means the bitmap is taken as already upright.
        InputImage image =
                InputImage.fromBitmap(bitmap, 0);

        scanner.process(image)
                .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                    @Override
                    public void onSuccess(List<Barcode> barcodes) {
                        for (Barcode barcode: barcodes) {

                            // Checked before each barcode, so later codes in the same frame are
                            // skipped once ssm marks the scan as done.
                            if(((MainActivity)context).ssm.code_scan_done)
                                break;

                            barcode.getBoundingBox();
                            barcode.getCornerPoints();

                            barcode.getRawValue();

                            if (barcode.getValueType() != Barcode.TYPE_TEXT) continue;

                            String value = barcode.getRawValue();
                            Log.i("Heiphoss","QR value: " + value);

                            // Only values of exactly 12 or 14 characters pass; for example, a
                            // 13-character value is skipped.
                            if (value.length() != 12 && value.length() !=14) continue;

                            // A new ToneGenerator at volume 100 is created for each accepted code,
                            // and its acknowledgement tone lasts 200 ms.
                            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_DTMF, 100);
                            tg.startTone(ToneGenerator.TONE_PROP_ACK, 200);

                            ((MainActivity)context).ssm.notifyScanResult(value);

                    }
                }}).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failure is only printed to standard output, and that frame gives no
                        // result.
                        System.out.println("scan failed");
                    }
                });
    }
}
