/*
 * Lets the user add a device in one of two ways: network service discovery, or scanning a QR code
 * with the camera. scanMode chooses between idle, discovery and QR scanning. onClick sets it, and
 * applyScanMode then starts discovery or asks for the camera. stopScanning clears the shared
 * ActivationBroadcaster state and puts every view back to idle. DeviceDiscoveryListener resolves
 * the discovered services one at a time and reports each name to confirmDevice, which opens a
 * confirm dialog; dialogListener submits a DeviceOperation for an accepted name, and
 * operationObserver shows the success or error card. Camera frames go to BarcodeAnalyzer, which
 * passes ML Kit QR results to callbacks on the main thread, and a main-thread timeout ends
 * discovery after 10 s at startup or 30 s after a manual scan.
 */
package com.alroto.handheld.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.Image;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import android.annotation.SuppressLint;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.core.content.ContextCompat;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import app.activation.ActivationBroadcaster;
import app.cards2.DeviceRow;
import com.alroto.android.starzcommon.operationhelper.DeviceOperation;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.ConfirmDialogFragment;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.handheld.ui.view.DeviceView;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.starzplay.android.R;
import decoration.DeviceListDecoration;
import app.dialogs.ConfirmDialog;
import app.scroll.ViewHelper;
import app.imageloading.BackPressHandler;
import app.request.ActivationCodeRequest;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;



/**
 * Fragment to prompt the user for a new device
 */
public class AddDeviceFragment extends Fragment implements View.OnClickListener, BaseDialogFragment.ListenerProvider, BackPressHandler {

    public final String logTag = AppUtil.describeObject(this);

    private final static int NO_MODE = 0;
    private final static int DISCOVERY_MODE = 1;
    private final static int SCAN_MODE = 2;
    /**
     * Current mode: NO_MODE, DISCOVERY_MODE or SCAN_MODE. onClick sets it. Back press, onPause,
     * confirmDevice and the discovery timeout return it to NO_MODE, and applyScanMode acts on
     * whatever value it holds.
     */
    public int scanMode = NO_MODE;

    public View activeScanView;
    public View waitLayout;
    public View addSuccessView;
    public View addErrorView;
    public Button scanDevicesButton;
    public Button scanQrButton;
    public View qrScanLabel;
    public PreviewView previewView;
    public ListenableFuture<ProcessCameraProvider> cameraFuture;
    public ProcessCameraProvider cameraProvider;

    /**
     * Rows for the latest discovered services. DeviceDiscoveryListener rebuilds this list on every
     * update and indexes it with its resolveIndex; stopScanning clears it.
     */
    public final ArrayList<DeviceRow> discoveredServices = new ArrayList<>();
    public NsdServiceInfo pendingService = null;
    /**
     * Name currently offered for confirmation, and the name submitted when the user accepts. While
     * it is non-null, DeviceDiscoveryListener.resolveNext starts no further resolves.
     */
    public String deviceName = null;
    /**
     * Last name a dialog was shown for. stopScanning keeps it, so the same device is not offered
     * twice; only onClick clears it.
     */
    public String confirmedName = null;
    /**
     * True while a confirmation dialog is up, which blocks a second dialog; stopScanning resets
     * it.
     */
    public boolean confirming = false;

    @Override
    public boolean onBackPressed() {
        // While discovery or QR scanning is active, back returns to the idle screen and consumes
        // the event; otherwise false leaves the event to the host.
        if (scanMode != NO_MODE) {
            scanMode = NO_MODE;
            AppUtil.removeMainCallbacks(scanTimeoutTask);
            applyScanMode();
            return true;
        }
        return false;
    }

    public interface ScanResultListener {};

    public final DeviceClickListener deviceClickListener = new DeviceClickListener();
    public RowAdapter deviceAdapter;
    public RecyclerView deviceList;

    /**
     * Ends a scan after its delay. Only DISCOVERY_MODE is reset here; in any other mode scanMode
     * is left alone, but stopScanning still returns the views to idle.
     */
    public final Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (scanMode == DISCOVERY_MODE) {
                scanMode = NO_MODE;
            }
            stopScanning();
        }
    };

    /**
     * Runs on the main thread through NameResolvedTask. A name equal to deviceName, ignoring case,
     * is ignored, so repeated reports of one device prompt only once. Example: deviceName is null
     * and serviceName is "TV". deviceName becomes "TV", the local name is "TV" unless
     * pendingService is set, confirmedName is null, so the dialog opens. A later "tv" stops at the
     * first check.
     */
    public static void confirmDevice(AddDeviceFragment fragment, String serviceName) {
        if (TextUtils.isEmpty(fragment.deviceName) || !fragment.deviceName.equalsIgnoreCase(serviceName)) {
            fragment.deviceName = serviceName;

            if (!fragment.confirming) {
                // Name shown in the dialog; a pending service's name takes precedence over the
                // reported one.
                String deviceName = "";
                if (fragment.pendingService != null) {
                    deviceName = fragment.pendingService.getServiceName();
                } else if (!TextUtils.isEmpty(serviceName)) {
                    deviceName = fragment.deviceName;
                }

                // Skipped when the name equals the last confirmed one. This check is
                // case-sensitive, unlike the one above.
                if (!TextUtils.isEmpty(deviceName)
                         && (TextUtils.isEmpty(fragment.confirmedName)
                            || !fragment.confirmedName.equals(fragment.deviceName)
                    )) {
                    fragment.confirming = true;
                    fragment.confirmedName = fragment.deviceName;
                    // Hides the active mode's controls before the dialog opens. scanMode then
                    // drops to NO_MODE, so the dialog listeners resume discovery only if scanMode
                    // has been set back to DISCOVERY_MODE by the time the user answers.
                    if (fragment.scanMode == DISCOVERY_MODE) {
                        fragment.scanDevicesButton.setVisibility(View.GONE);
                        fragment.scanQrButton.setVisibility(View.GONE);
                    } else if (fragment.scanMode == SCAN_MODE) {
                        fragment.qrScanLabel.setVisibility(View.GONE);
                        fragment.previewView.setVisibility(View.GONE);
                    }
                    fragment.scanMode = NO_MODE;
                    // The answer is handled by dialogListener, which getListener returns for
                    // ConfirmDialog instances.
                    ConfirmDialog.showConfirm(fragment,
                            fragment.getString(R.string.device_confirmation),
                            fragment.getString(R.string.device_confirm_to_add, deviceName),
                            fragment.getString(R.string.add_device),
                            fragment.getString(R.string.no_thanks),
                            true
                    );
                }

            }
        }
    }

    /**
     * Reads and fills this fragment's state: it rebuilds discoveredServices and checks deviceName
     * before each resolve.
     */
    public final DeviceDiscoveryListener discoveryListener = new DeviceDiscoveryListener(this);

    //-------------------------------------------------------------------->>
    // Operation code
    //-------------------------------------------------------------------->>

    public final Observer<OperationViewModel.State> operationObserver = new Observer<OperationViewModel.State>() {
        @Override
        public void onChanged(OperationViewModel.State targetState) {
            // Each state reaches its OperationState, and that reaches its OperationViewModel,
            // through their owner fields.
            OperationViewModel.OperationState operationState = targetState.owner;
            OperationViewModel operation = operationState.owner;
            operation.logState();

            // The error state shows the error card in place of the scan view and moves on without
            // retry. Every other state, success included, continues through start.
            if (targetState == operationState.errorPromptNeeded) {
                addErrorView.setVisibility(View.VISIBLE);
                activeScanView.setVisibility(View.GONE);
                operationState.transitionWithRetry(false, AddDeviceFragment.this);
            } else {
                if (targetState == operationState.success) {
                    addSuccessView.setVisibility(View.VISIBLE);
                }

                operationState.start(AddDeviceFragment.this);
            }
        }
    };

    //-------------------------------------------------------------------->>
    // lifecycle
    //-------------------------------------------------------------------->>
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_add_device, null);
        previewView = layout.findViewById(R.id.preview_view);
        scanDevicesButton = layout.findViewById(R.id.scan_devices);
        scanQrButton = layout.findViewById(R.id.scan_qr);
        qrScanLabel = layout.findViewById(R.id.qr_scan_label);
        activeScanView = layout.findViewById(R.id.active_scan);
        waitLayout = layout.findViewById(R.id.wait_layout_activate);
        // Rows are drawn as DeviceView; a tap goes to deviceClickListener, which resolves the
        // tapped service.
        deviceAdapter = new RowAdapter(getActivity(), deviceClickListener, DeviceView.class);
        deviceAdapter.appendTag(logTag);
        deviceList = layout.findViewById(R.id.device_list);

        addSuccessView = layout.findViewById(R.id.device_add_success);
        // Both result cards are clipped to the shared card outline.
        addSuccessView.setOutlineProvider(HandheldUiUtils.cardImageOutline);
        addSuccessView.setClipToOutline(true);

        addErrorView = layout.findViewById(R.id.device_add_error);
        addErrorView.setOutlineProvider(HandheldUiUtils.cardImageOutline);
        addErrorView.setClipToOutline(true);

        deviceList.setClipChildren(false);
        deviceList.setClipToPadding(false);
        deviceList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        deviceList.addItemDecoration(new DeviceListDecoration(getActivity()));
        deviceList.setAdapter(deviceAdapter);
        scanDevicesButton.setOnClickListener(this);
        scanQrButton.setOnClickListener(this);
        // The camera is bound now, but applyScanMode (through stopScanning) keeps the preview
        // hidden and the two scan buttons shown until a mode is chosen.
        startCamera();
        applyScanMode();

        // Only on a fresh start does discovery begin at once, with a 10 s timeout. It runs after
        // applyScanMode so that stopScanning does not undo it. scanMode stays NO_MODE, so at
        // timeout the task only stops scanning.
        if (savedInstanceState == null) {
            ActivationBroadcaster broadcaster = ActivationBroadcaster.getInstance();
            broadcaster.startDiscovery(discoveryListener);
            AppUtil.postDelayedOnMain(scanTimeoutTask, 10000L, false);
        }

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the spinner unless a scan is in progress. The camera is rebound here because
        // onPause unbinds it.
        if (scanMode == NO_MODE) {
            waitLayout.setVisibility(View.GONE);
        }
        startCamera();
    }

    @Override
    public void onPause() {
        // Pausing cancels the pending timeout, ends any scan and releases the camera.
        AppUtil.removeMainCallbacks(scanTimeoutTask);
        scanMode = NO_MODE;
        stopScanning();
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
        super.onPause();
    }

    /**
     * Binds once the preview view is attached when the provider is already known. Otherwise the provider is fetched
     * asynchronously and bound when it arrives. Needs an attached activity, since getActivity() is
     * dereferenced.
     */
    public final void startCamera() {
        if (cameraProvider != null) {
            previewView.post(() -> bindCamera(cameraProvider));
        } else {
            Context context = getActivity().getApplicationContext();
            // the shared provider future is created only once by ProcessCameraProvider
            cameraFuture = ProcessCameraProvider.getInstance(context);
            // The listener runs on the main executor, so cameraProvider is written only on the
            // main thread.
            cameraFuture.addListener(
                    () -> {
                        try {
                            cameraProvider = cameraFuture.get();
                            bindCamera(cameraProvider);
                        } catch (InterruptedException | ExecutionException e) {
                            // camera stays unavailable
                        }
                    },
                    ContextCompat.getMainExecutor(getActivity().getApplicationContext())
            );
        }
    }

    public final void bindCamera(ProcessCameraProvider cameraProvider) {
        Preview.Builder previewBuilder = new Preview.Builder();
        // 4:3 aspect ratio (AspectRatio.RATIO_4_3 is 0), rotated like the preview's display
        previewBuilder.setTargetAspectRatio(0);
        int rotation = previewView.getDisplay().getRotation();
        previewBuilder.setTargetRotation(rotation);
        Preview preview = previewBuilder.build();
        ImageAnalysis.Builder builder = new ImageAnalysis.Builder();
        // keep only the latest frame (ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST is 0)
        builder.setBackpressureStrategy(0);
        builder.setTargetAspectRatio(0);

        ImageAnalysis imageAnalysis = builder.build();
        // Analysis runs on the main thread. Because only the latest frame is kept, a slow analysis
        // drops frames rather than queuing them.
        Executor analysisExecutor = ContextCompat.getMainExecutor(getActivity());
        // The analyzer gets an empty ScanResultListener; its results go through the task callbacks
        // attached in analyze.
        BarcodeAnalyzer analyzer = new BarcodeAnalyzer(new ScanResultListener() {});
        // attach the analyzer and activate the use case on first subscription
        imageAnalysis.setAnalyzer(analysisExecutor, analyzer);

        // the back camera (CameraSelector.LENS_FACING_BACK is 1)
        CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(1).build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        // Unbinding first lets this run again from onResume or applyScanMode without stacking use
        // cases. The new binding follows this fragment's lifecycle.
        cameraProvider.unbindAll();
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview);
    }

    public final void applyScanMode() {
        // Every mode starts from the idle state that stopScanning leaves, and each branch then
        // changes only the views it needs. NO_MODE stops here.
        stopScanning();
        if (scanMode == DISCOVERY_MODE) {
            ActivationBroadcaster broadcaster = ActivationBroadcaster.getInstance();
            broadcaster.startDiscovery(discoveryListener);

            scanDevicesButton.setVisibility(View.GONE);
            scanQrButton.setVisibility(View.GONE);
            activeScanView.setVisibility(View.VISIBLE);
            waitLayout.setVisibility(View.VISIBLE);
            deviceList.setVisibility(View.GONE);

            // A manual discovery gets 30 s, against 10 s at startup.
            AppUtil.postDelayedOnMain(scanTimeoutTask, 30000L, false);

        } else if (scanMode == SCAN_MODE) {

            boolean haveScopes = false;
            // Without the permission a request is made and
            // scanMode stays SCAN_MODE, so a grant reruns this method from
            // onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                haveScopes = true;
            } else {
                requestPermissions(new String[] { Manifest.permission.CAMERA }, ViewHelper.toCodeOffset(19));
            }

            if (haveScopes) {
                startCamera();
                scanDevicesButton.setVisibility(View.GONE);
                scanQrButton.setVisibility(View.GONE);
                qrScanLabel.setVisibility(View.VISIBLE);
                previewView.setVisibility(View.VISIBLE);
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                Toast.makeText(getContext(), getString(R.string.no_camera_permissions), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a grant for this fragment's camera request retries. applyScanMode then acts on the
        // current scanMode, normally SCAN_MODE from the click.
        if (requestCode == ViewHelper.toCodeOffset(19)
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            applyScanMode();
        }
    }

    /**
     * Stops discovery in the shared ActivationBroadcaster and resets this fragment to idle: socket
     * closed, resolve state and found services cleared, timeout cancelled, confirmation state
     * reset. Callers set scanMode themselves, and confirmedName is kept.
     */
    public final void stopScanning() {
        ActivationBroadcaster broadcaster = ActivationBroadcaster.getInstance();
        if (!AppUtil.isMainThread()) {
            Thread.currentThread().interrupt();
        }
        ServerSocket serverSocket = broadcaster.serverSocket;
        if (serverSocket != null) {
            // An IOException on close is ignored and the rest of the teardown continues.
            try {
                serverSocket.close();
            } catch (IOException e) {
            }
        }
        broadcaster.task = null;
        broadcaster.serviceInfo = null;
        broadcaster.currentName = null;
        broadcaster.foundServices.clear();
        // NsdManager throws IllegalArgumentException when the listener is not registered, for
        // example when discovery never started or was already stopped; that case is recorded in
        // discoveryStopFailed.
        try {
            broadcaster.nsdManager.stopServiceDiscovery(broadcaster.discoveryListener);
        } catch (IllegalArgumentException e) {
            broadcaster.discoveryStopFailed = true;
        }
        discoveredServices.clear();

        AppUtil.removeMainCallbacks(scanTimeoutTask);
        confirming = false;
        pendingService = null;
        // Clearing deviceName lets DeviceDiscoveryListener.resolveNext resolve again.
        deviceName = null;

        // Idle layout: scan buttons shown, everything else hidden, including the success and error
        // cards.
        deviceList.setVisibility(View.GONE);
        previewView.setVisibility(View.GONE);
        qrScanLabel.setVisibility(View.GONE);
        scanDevicesButton.setVisibility(View.VISIBLE);
        scanQrButton.setVisibility(View.VISIBLE);
        activeScanView.setVisibility(View.GONE);
        waitLayout.setVisibility(View.GONE);
        addErrorView.setVisibility(View.GONE);
        addSuccessView.setVisibility(View.GONE);
    }

    @Override
    public BaseDialogFragment.DismissListener<?> getListener(BaseDialogFragment dialog) {
        // Any other dialog gets no listener.
        if (dialog instanceof ConfirmDialog) {
            return dialogListener;
        }
        return null;
    }

    public final ConfirmDialog.ConfirmDialogListener dialogListener = new ConfirmDialog.ConfirmDialogListener() {

        @Override
        public void onPositiveButtonClicked(ConfirmDialog dialog) {
            // deviceName must be read before stopScanning, which clears it. The request carries
            // only the device name; its other three parameters are null.
            if (!TextUtils.isEmpty(deviceName)) {
                OperationViewModel.submitParam(AddDeviceFragment.this, operationObserver, DeviceOperation.class,
                        new ActivationCodeRequest.ActivationCodeParams(null, null, null, deviceName));
            }
            stopScanning();

            if (scanMode == DISCOVERY_MODE) {
                discoveryListener.resolveNext();
            }
        }

        @Override
        public void onNegativeButtonClicked(ConfirmDialog dialog) {
            // Declining or dismissing only resets. confirmedName stays, so the same name is not
            // offered again until a scan button is pressed.
            stopScanning();

            if (scanMode == DISCOVERY_MODE) {
                discoveryListener.resolveNext();
            }
        }

        @Override
        public void onDismiss(ConfirmDialog dialog) {
            stopScanning();

            if (scanMode == DISCOVERY_MODE) {
                discoveryListener.resolveNext();
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Any click cancels the pending timeout and forgets the confirmed name, so a new scan may
        // prompt for a device that was already offered.
        AppUtil.removeMainCallbacks(scanTimeoutTask);
        confirmedName = null;
        if (v == scanDevicesButton) {
            scanMode = DISCOVERY_MODE;

        } else if (v == scanQrButton) {
            scanMode = SCAN_MODE;

        } else {
            // A click from any other view returns to idle.
            scanMode = NO_MODE;
        }
        applyScanMode();
    }

    /**
     * Passes each camera frame to ML Kit's QR scanner. Frames must be JPEG or YUV_420_888; any
     * other format fails the check and throws IllegalArgumentException.
     */
    public final class BarcodeAnalyzer implements ImageAnalysis.Analyzer {

        public boolean analyzing = false;
        public final ScanResultListener listener;
        /** The fragment this analyzer scans for. */
        public final AddDeviceFragment fragment = AddDeviceFragment.this;

        public BarcodeAnalyzer(ScanResultListener listener) {
            this.listener = listener;
        }

        public void b() {
        }

        @Override
        @SuppressLint("UnsafeOptInUsageError")
        public void analyze(ImageProxy image) {

            Image mediaImage = image.getImage();
            // getImage can return null; such a frame is not analyzed.
            if (mediaImage != null) {

                int rotationDegrees = image.getImageInfo().getRotationDegrees();

                long start = SystemClock.elapsedRealtime();
                Preconditions.checkArgument(mediaImage.getFormat() == 256 || mediaImage.getFormat() == 35,
                        "Only JPEG and YUV_420_888 are supported now");
                Image.Plane[] planes = mediaImage.getPlanes();
                int imageMax;
                InputImage inputImage;
                // JPEG path: copies the single plane's bytes, decodes them to a Bitmap and applies
                // the rotation itself, so ML Kit receives rotation 0. Example: a 640x480 frame
                // with rotationDegrees 90 becomes a 480x640 bitmap.
                if (mediaImage.getFormat() == 256) {
                    imageMax = mediaImage.getPlanes()[0].getBuffer().limit();
                    Preconditions.checkArgument(mediaImage.getFormat() == 256, "Only JPEG is supported now");
                    Image.Plane[] jpegPlanes = mediaImage.getPlanes();
                    if (jpegPlanes == null || jpegPlanes.length != 1) {
                        throw new IllegalArgumentException("Unexpected image format, JPEG should have exactly 1 image plane");
                    }
                    ByteBuffer buffer = jpegPlanes[0].getBuffer();
                    ((Buffer) buffer).rewind();
                    int remaining = buffer.remaining();
                    byte[] bytes = new byte[remaining];
                    buffer.get(bytes);
                    Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, remaining);
                    int width = decoded.getWidth();
                    int height = decoded.getHeight();
                    Bitmap rotated;
                    if (rotationDegrees == 0) {
                        rotated = Bitmap.createBitmap(decoded, 0, 0, width, height);
                    } else {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotationDegrees);
                        rotated = Bitmap.createBitmap(decoded, 0, 0, width, height, matrix, true);
                    }
                    inputImage = InputImage.fromBitmap(rotated, 0);
                } else {
                    // YUV path: the plane buffers are rewound and ML Kit reads the image directly,
                    // applying rotationDegrees itself.
                    for (Image.Plane plane : planes) {
                        if (plane.getBuffer() != null) {
                            ((Buffer) plane.getBuffer()).rewind();
                        }
                    }
                    int width = mediaImage.getWidth();
                    int height = mediaImage.getHeight();
                    inputImage = InputImage.fromMediaImage(mediaImage, rotationDegrees);
                    imageMax = mediaImage.getPlanes()[0].getBuffer().limit() * 3 / 2;
                }

                // InputImage logs its own construction (at most every 30 s) inside ML Kit.
                // QR codes only (Barcode.FORMAT_QR_CODE is 256)
                BarcodeScannerOptions scannerOptions = new BarcodeScannerOptions.Builder().setBarcodeFormats(256).build();
                // A client is fetched for each frame. The scan runs asynchronously, so analyze
                // returns at once.
                Task<List<Barcode>> barcodeTask = BarcodeScanning.getClient(scannerOptions).process(inputImage);
                UrlSegmentCallback successListener = new UrlSegmentCallback(this);
                Executor mainExecutor = TaskExecutors.MAIN_THREAD;
                // Results and failures are delivered on the main thread to UrlSegmentCallback and
                // ErrorLogListener, both given this analyzer.
                barcodeTask.addOnSuccessListener(mainExecutor, successListener);
                barcodeTask.addOnFailureListener(mainExecutor, new ErrorLogListener(this));
                // The ImageProxy is closed only when the task completes. CameraX delivers no
                // further frames to this analyzer until it is closed.
                barcodeTask.addOnCompleteListener(new CloseOnCompleteListener(image));
            }
        }
    }
}
