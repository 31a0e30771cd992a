/*
 * Gallery screen where the user picks photos from the device or takes one with the camera; the
 * chosen paths go on through ActivityNavigator. galleryMode sets the flow: 0 shows the photo grid
 * and becomes 1 when an album opens, 1 shows one album and picks a single photo, and 3 keeps the
 * grid plus a selection panel of up to six photos. A ContentObserver on a background thread marks
 * the list stale, and onResume reloads it. Camera shots come back through onActivityResult, where
 * the capture file is copied, renamed into DCIM/Camera and scanned before use.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.gallery;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.BaseActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.gallery.fragment.GalleryFragment;
import com.huawei.cv80.printer_huawei.abroad.ui.gallery.fragment.SelectFragment;
import com.huawei.cv80.printer_huawei.abroad.ui.gallery.fragment.SubGalleryFragment;
import com.huawei.cv80.printer_huawei.abroad.util.ActivityTransition;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.util.FileUtil2;
import com.huawei.cv80.printer_huawei.abroad.util.ImageUtils;
import com.huawei.cv80.printer_huawei.abroad.util.navigation.ActivityNavigator;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AlbumGalleryActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * Passed to showAlbumList at start when the mode is 1.
     */
    private int galleryId = 0;
    /**
     * 0 is the grid, 1 a single album and 3 multi-select; initGalleryMode shows nothing for any
     * other value.
     */
    private int galleryMode = 0;

    private Toolbar toolbar;
    private GalleryFragment photoGridFragment;
    private SubGalleryFragment albumListFragment;
    private SelectFragment selectionFragment;
    private Toast toast;

    /**
     * Album name sent to each new album list; onAlbumSelected updates it.
     */
    private String galleryFolder;
    /**
     * Temp file the camera writes into; it survives recreation through onSaveInstanceState.
     */
    private File cameraOutputFile;
    /**
     * Package chosen by CameraAppFinder, or null to let any camera handle the capture.
     */
    private String cameraPackage;

    private ImageChangeObserver imageObserver;
    private HandlerThread observerThread;
    /**
     * Set on the observer thread, then read and cleared in onResume.
     */
    private boolean pendingRefresh = false;
    /**
     * Folder paths recorded from the grid at the last media change; refreshPhotoList passes each
     * one to the album list.
     */
    private ArrayList<String> selectedPaths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both permissions must already be granted; otherwise the activity closes with no layout
        // and no observer, and the null check in onDestroy covers that case.
        if (!checkPermissions()) {
            AppLogger.logError("AlbumGalleryActivity", "onCreate checkStorageAndCameraPermission FALSE!");
            finish();
        } else {
            setContentView(R.layout.activity_album_gallery);
            toolbar = findViewById(R.id.my_toolbar);
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setNavigationOnClickListener((l) -> onBackPressed());

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                galleryMode = extras.getInt("ARG_GALLERY_MODE", 0);
                galleryId = extras.getInt("ARG_GALLERY_ID", 0);
                galleryFolder = extras.getString("ARG_GALLERY_FOLDER", "");
                // Without a folder extra, the title falls back to A04001_00, as it does when there
                // are no extras at all.
                setToolbarTitle(extras.getString("ARG_GALLERY_FOLDER", getString(R.string.A04001_00)));
            } else {
                setToolbarTitle(getString(R.string.A04001_00));
            }

            initGalleryMode();
            // A screen the system recreated while the camera app was open gets its capture file back.
            if (savedInstanceState != null && savedInstanceState.getString("cameraOutputFile") != null) {
                cameraOutputFile = new File(savedInstanceState.getString("cameraOutputFile"));
            }

            selectedPaths = new ArrayList<>();
            observerThread = new HandlerThread("ImageListener");
            observerThread.start();
            // The callback only records paths and sets a flag; the refresh itself happens in
            // onResume on the main thread.
            // Only the photo grid (modes 0 and 3) lists folders to record.
            imageObserver = new ImageChangeObserver(new Handler(observerThread.getLooper()), () -> {
                pendingRefresh = true;
                if (photoGridFragment != null) {
                    setPhotoPaths(photoGridFragment.getFolderPaths());
                }
            });
            // Registered for the external images URI only, with notifyForDescendants set to false.
            getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, imageObserver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag stays set while the screen is in the background, so the reload runs once on
        // return rather than on every change.
        if (pendingRefresh) {
            refreshPhotoList();
            pendingRefresh = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraOutputFile != null) {
            outState.putString("cameraOutputFile", cameraOutputFile.getPath());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The observer exists only when the permissions passed, and the thread was started
        // alongside it, so both are torn down together.
        if (imageObserver != null) {
            getContentResolver().unregisterContentObserver(imageObserver);
            observerThread.quit();
        }
    }

    @Override
    public void onBackPressed() {
        // With exactly one item selected in the album list, Back clears that selection and scrolls
        // to the list's current position instead of leaving.
        if  (albumListFragment != null && albumListFragment.getSelectedCount() == 1) {
            int startPosition = albumListFragment.getCurrentPosition();
            albumListFragment.resetSelection();
            albumListFragment.scrollToPosition(startPosition);
        } else {
            if (galleryMode != 3) {
                // Mode 3 is kept so multi-select still applies; other modes reset to the grid
                // mode.
                galleryMode = 0;
            }
            super.onBackPressed();
            ActivityTransition.slideInFromLeft(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        AppLogger.logDebug("AlbumGalleryActivity", "onActivityResult , requestCode: " + requestCode + " , resultCode: " + resultCode);

        // Code 3 or the masked class hash with OK means a later screen finished, so its result is
        // passed up and this screen closes; the mask keeps the low 16 bits, e.g. a hash of
        // 0x12345678 gives 0x5678.
        if ((requestCode == 3 || requestCode == (getClass().hashCode() & 0xffff)) && resultCode == RESULT_OK) {
            setResult(RESULT_OK, intent);
            finish();
        } else if (requestCode == 999 && resultCode == RESULT_OK) {
            if (galleryMode != 3) {
                // Mode 3 skips the reload flag because its grid is refreshed through filterAlbums
                // after the scan.
                photoGridFragment.setNeedReload(true);
            }

            // The copy must happen before the rename below moves the original. A failed copy is
            // printed and not handed on, since the temp file may be missing or stale.
            String tempFilePath = getApplication().getExternalCacheDir() + "/TempPhoto.tmp";
            boolean copied = true;
            try {
                FileUtil2.copyFile(cameraOutputFile, new File(tempFilePath));
            } catch (IOException e) {
                e.printStackTrace();
                copied = false;
            }

            // mkdirs runs only when DCIM/Camera is missing, and its result is only logged.
            File newFileRes = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/");
            if (!newFileRes.exists()) {
                AppLogger.logDebug("AlbumGalleryActivity", "onActivityResult mkdirs:" + newFileRes.mkdirs());
            }
            // The target name is IMG_ followed by the local time as yyyyMMdd_HHmmss and .jpg; the
            // rename result is only logged.
            String newFilePath = newFileRes + "/IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + ".jpg";
            AppLogger.logDebug("AlbumGalleryActivity", "onActivityResult rename:" + cameraOutputFile.renameTo(new File(newFilePath)) + " , path: " + newFilePath);

            // Mode 0 moves on at once with the temp copy, while mode 3 waits for the scan and uses
            // the renamed file.
            if (galleryMode != 3 && copied) {
                handlePickedPhoto(tempFilePath);
            }

            // The callback filters the grid to the camera folder and, in mode 3, adds the renamed
            // file to the selection.
            FileUtil2.scanFileThen(this, newFilePath, () -> {
                photoGridFragment.filterAlbums(newFileRes + "/");
                if (galleryMode == 3) {
                    handlePickedPhoto(newFilePath);
                }
            });
        } else {
            // Any other result, including a cancelled capture, deletes the pending camera file if
            // one exists.
            if (cameraOutputFile != null) {
                AppLogger.logDebug("AlbumGalleryActivity", "onActivityResult delete:" + cameraOutputFile.delete());
            }
        }
    }

    private void initGalleryMode() {
        // Mode 1 opens straight into the album given by ARG_GALLERY_ID.
        switch (galleryMode) {
            case 0:
                showPhotoGrid();
                break;
            case 1:
                showAlbumList(galleryId);
                break;
            case 3:
                showPhotoGrid();
                showSelectionPanel();
                break;
            default:
                break;
        }
    }

    private void refreshPhotoList() {
        // The grid reloads its albums first; then, if the album list is visible, it is told about
        // each recorded folder.
        if (photoGridFragment != null) {
            photoGridFragment.refreshAlbums();
        }

        for (String path:selectedPaths) {
            if (albumListFragment != null && albumListFragment.isVisible()) {
                albumListFragment.onFolderChanged(path);
            }
        }
    }

    public void onAlbumSelected(String name, int idx) {
        galleryFolder = name;
        // In mode 0, opening an album switches to mode 1 so that a pick navigates on; mode 3 keeps
        // multi-select, and mode 1 ignores the call.
        if (galleryMode == 0) {
            galleryMode = 1;
            showAlbumList(idx);
        } else if (galleryMode == 3) {
            showAlbumList(idx);
        }
    }

    private File createTempImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
        String imageFileName = "IMG_" + timeStamp;
        File storageDir = getExternalCacheDir();
        // Because the suffix is null, createTempFile adds its own digits and a ".tmp" suffix; the
        // file is kept in cameraOutputFile for the result handler.
        cameraOutputFile = File.createTempFile(imageFileName, null, storageDir);
        return cameraOutputFile;
    }

    public void startCameraCapture() {
        disableInput();

        File photoFile = null;
        cameraPackage = null;
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = getPackageManager();
        // Looked up first so that CameraAppFinder can choose a known camera package among the
        // handlers.
        List<ResolveInfo> cameraApps = packageManager.queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY);

        if (cameraApps.size() > 0) {
            ImageUtils.logSystemInfo();
            // The callback runs before findCameraApp returns, so cameraPackage is set by the time
            // setPackage reads it.
            CameraAppFinder.findCameraApp(cameraApps, (checkResult, packageName) -> {
                AppLogger.logError("intentToCamera", "checkResult:" + checkResult + "," + packageName);
                if (checkResult) cameraPackage = packageName;
            });
        }

        // When no handler exists, or the temp file can't be created, no camera starts.
        if (captureIntent.resolveActivity(packageManager) != null) {
            try {
                photoFile = createTempImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (photoFile != null) {
                // The file is shared as a content URI through the app's FileProvider authority so
                // that the camera app can write into it.
                Uri photoURI = FileProvider.getUriForFile(this, "com.huawei.cv80.printer_huawei.abroad.fileprovider", photoFile);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // A null package leaves the intent open to any matching camera.
                captureIntent.setPackage(cameraPackage);
                startActivityForResult(captureIntent, 999);
            }
        }
    }

    private void handlePickedPhoto(String resPath) {
        // Only modes 0 and 3 act here, so in mode 1 a camera shot is not passed on.
        if (galleryMode == 0) {
            Bundle bundle = new Bundle();
            bundle.putString("ARG_RES_PATH", resPath);
            ActivityNavigator.getInstance().setExtras(bundle);
            ActivityNavigator.getInstance().navigateFromGallery(this);
        } else if (galleryMode == 3 && !isSelectionFull()) {
            selectionFragment.addImage(resPath);
        }
    }

    /**
     * Multi-select sends its list under "photo_path", while single picks use ARG_RES_PATH.
     */
    public void sendPhotoList(ArrayList<String> editedPhotoList) {
        disableInput();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("photo_path", editedPhotoList);
        ActivityNavigator.getInstance().setExtras(bundle);
        ActivityNavigator.getInstance().navigateFromGallery(this);
    }

    private void showPhotoGrid() {
        photoGridFragment = new GalleryFragment();
        // commitAllowingStateLoss does not throw when state is already saved, for example when
        // reached around onActivityResult.
        getSupportFragmentManager().beginTransaction().add(R.id.FL_Fragment_Container, photoGridFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitAllowingStateLoss();
    }

    public void showAlbumList(int id) {
        // Skips when an album list is already showing, so repeated taps don't stack copies.
        if (albumListFragment == null || !albumListFragment.isVisible()) {
            Bundle bundle = new Bundle();
            albumListFragment = new SubGalleryFragment();
            bundle.putInt("ARG_GALLERY_ID", id);
            bundle.putString("ARG_GALLERY_FOLDER", galleryFolder);
            // ARG_ENABLE_SINGLE is true only in mode 3.
            bundle.putBoolean("ARG_ENABLE_SINGLE", galleryMode == 3);
            albumListFragment.setArguments(bundle);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.FL_Fragment_Container, albumListFragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    public void showSelectionPanel() {
        FrameLayout container = findViewById(R.id.FL_Select_Container);
        container.setVisibility(View.VISIBLE);

        selectionFragment = new SelectFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.FL_Select_Container, selectionFragment).commitAllowingStateLoss();
    }

    public void hideSelectionPanel() {
        // Only mode 3 creates selectionFragment, so other modes do nothing here.
        if (galleryMode == 3) {
            getSupportFragmentManager().beginTransaction().remove(selectionFragment).commitAllowingStateLoss();
        }
    }

    public void closeAlbumList() {
        // popBackStack runs asynchronously, so albumListFragment is cleared right away to let
        // showAlbumList open a new one.
        getSupportFragmentManager().popBackStack();
        albumListFragment = null;

        if (galleryMode != 3) {
            galleryMode = 0;
        }
    }

    /**
     * Called before a single picked photo is copied and handed on; blocks further taps until the
     * next screen takes over (input comes back on resume).
     */
    public void prepareSelection() {
        disableInput();
    }

    public void setPhotoPaths(ArrayList<String> paths) {
        selectedPaths.clear();
        selectedPaths.addAll(paths);
    }

    public void onPhotoPicked(String resPath) {
        // Mode 1 navigates with the single photo, mode 3 adds it unless six are already chosen,
        // and mode 0 ignores it.
        if (galleryMode == 1) {
            Bundle bundle = new Bundle();
            bundle.putString("ARG_RES_PATH", resPath);
            ActivityNavigator.getInstance().setExtras(bundle);
            ActivityNavigator.getInstance().navigateFromGallery(this);
        } else if (galleryMode == 3 && !isSelectionFull()) {
            selectionFragment.addImage(resPath);
        }
    }

    public void setToolbarTitle(String title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    public boolean isSelectionFull() {
        // The limit is six: at 6 selected this shows T004 and returns true, and at 5 it returns
        // false with no toast; outside mode 3 it is always false.
        if (galleryMode == 3 && selectionFragment.getSelectedCount() >= 6) {
            showToast(R.string.T004);
            return true;
        }
        return false;
    }

    public void showToast(int resId) {
        // One Toast is reused; while it is on screen, new requests are dropped rather than queued.
        if (toast == null) {
            toast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            if (!toast.getView().isShown()) {
                toast.setText(resId);
                toast.show();
            }
        }
    }

    public int getGalleryMode() {
        return galleryMode;
    }

    private boolean checkPermissions() {
        boolean storageDenied = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        boolean cameraDenied = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
        return !(storageDenied || cameraDenied);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // item_1 and item_2 are only logged but still count as handled, and any other item returns
        // false.
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.item_1:
                AppLogger.logDebug("AlbumGalleryActivity", "R.id.item_1 click");
                break;
            case R.id.item_2:
                AppLogger.logDebug("AlbumGalleryActivity", "R.id.item_2 click");
                break;

            default:
                ret = false;
        }

        return ret;
    }
}
