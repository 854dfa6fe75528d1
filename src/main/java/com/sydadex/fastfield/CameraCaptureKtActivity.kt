/*
 * Takes photos with CameraX into memory and writes each one, downsampled and rotated upright, to
 * the current form's media directory, then hands the saved paths back to the caller as the
 * "photos" extra. onCreate resolves the target field, binds the buttons and starts the camera once
 * permission is held. takePhoto captures JPEG bytes, reads their EXIF to work out a rotation, and
 * starts SaveTask, which runs savePhoto in the background and then shows a thumbnail and bumps the
 * counter on the main thread. Capture and Done stay disabled from the shutter press until the save
 * ends, so the shared last-picture fields are not replaced by a new capture while a save is still
 * reading them. The list of saved paths is kept in the saved instance state so that it survives
 * recreation.
 */
package com.sydadex.fastfield

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.AudioManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraInfoUnavailableException
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.view.LifecycleCameraController
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import com.sydadex.fastfield.databinding.ActivityCameraCaptureKtBinding
import com.sydadex.fastfield.fieldmodels.Field
import com.sydadex.fastfield.utility.Constants
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.ImageUtils
import com.sydadex.fastfield.utility.LibraryUtils
import com.sydadex.fastfield.utility.MediaActionSound
import com.sydadex.fastfield.utility.Utilities
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CameraCaptureKtActivity : AppCompatActivity() {
    private lateinit var viewBinding: ActivityCameraCaptureKtBinding

    /**
     * -1 matches neither lens constant, so startCamera picks the back camera and the first tap on
     * the selector switches to the front one.
     */
    private var mLensFacing = -1
    private var mPath: String? = null
    private var mPhotoExtension: String? = null
    private var mPhotoQuality: String? = null
    private var mField: Field? = null
    /**
     * Counts only the saves made by this instance; it is not put in the saved state, so after
     * recreation the label restarts from zero while mPhotolist keeps the earlier paths.
     */
    private var mCurrentPhotoCount = 0
    private var mSubFromPickerFieldKey: String? = null
    private var mCameraController: LifecycleCameraController? = null

    /**
     * Kept outside the controller because startCamera builds a new controller on every call and
     * has to apply the current mode again.
     */
    private var mCurrentFlashMode = ImageCapture.FLASH_MODE_OFF
    private val mMediaActionSound = MediaActionSound()

    /**
     * Paths are built as mPath/name plus mPhotoExtension; the list is returned in cleanupAndFinish
     * and kept in onSaveInstanceState.
     */
    private var mPhotolist: MutableList<String> = ArrayList()
    /**
     * These three hold the most recent capture: takePhoto sets them on the main thread, and
     * savePhoto and showThumbNailImage read them afterwards.
     */
    private var mLastPictureBytes = ByteArray(0)
    private var mOriginalExif: ExifInterface? = null
    private var mTargetRotation = 0

    private lateinit var cameraExecutor: ExecutorService




    // Save state...
    private val PHOTO_LIST_KEY = "photoList"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extras = intent.extras
        val globalState = GlobalState.getInstance()
        // The null-form handler may finish the activity; returning then avoids dereferencing
        // currentForm below.
        if (globalState.currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true)
            if (isFinishing) {
                return
            }
        }
        // Values restored here come first, and when extras are present the parentFieldKey extra
        // overwrites the restored key.
        if (savedInstanceState != null) {
            mPhotolist = savedInstanceState.getStringArrayList(PHOTO_LIST_KEY) ?: ArrayList()
            mSubFromPickerFieldKey = savedInstanceState.getString("parentFieldKey")
        }
        mPath = globalState.currentForm.mediaDirectory()
        if (extras != null) {
            val fieldKey = extras.getString("fieldKey")
            mPhotoExtension = extras.getString("photoExtension")
            mPhotoQuality = extras.getString("photoQuality")
            mSubFromPickerFieldKey = extras.getString("parentFieldKey")
            // A parent key means the field lives in a subform, so the lookup goes through that
            // subform instead of the top-level fields.
            mField = if (mSubFromPickerFieldKey != null) {
                globalState.currentForm.getSubFormField(mSubFromPickerFieldKey, fieldKey)
            } else {
                globalState.currentForm.getField(fieldKey)
            }

            // Initialize the view binding
            viewBinding = ActivityCameraCaptureKtBinding.inflate(layoutInflater)
            setContentView(viewBinding.root)

            // Request camera permissions
            if (allPermissionsGranted()) {
                startCamera()
            } else {
                // When permission is missing, startCamera is called later from
                // onRequestPermissionsResult once the user answers.
                ActivityCompat.requestPermissions(
                    this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS
                )
            }

            // Set up the listener for take photo button
            viewBinding.btnCameraCapture.setOnClickListener { takePhoto() }

            // Set up the listener for switch flash mode button
            viewBinding.btnCameraFlashControl.setOnClickListener {
                cycleFlashMode()
            }

            // Set up the listener for done
            viewBinding.btnCameraDone.setOnClickListener {
                cleanupAndFinish()
            }

            // Initially setting disabled because we need to initialize the mCameraController
            viewBinding.btnCameraSelector.isEnabled = false
            // Set up the listener for camera selector button
            viewBinding.btnCameraSelector.setOnClickListener {
                // Any value other than front, including the initial -1, switches to front; front
                // switches to back.
                mLensFacing = if (mLensFacing == CameraSelector.LENS_FACING_FRONT) {
                    CameraSelector.LENS_FACING_BACK
                } else {
                    CameraSelector.LENS_FACING_FRONT
                }
                // Re-bind use cases to update selected camera
                startCamera()
            }
            mMediaActionSound.load(android.media.MediaActionSound.SHUTTER_CLICK)
            cameraExecutor = Executors.newSingleThreadExecutor()
        } else {
            // The binding and executor are never created on this path, which is why onDestroy and
            // onBackPressed check isInitialized.
            Utilities.logError(TAG, "Intent Extras Null in onCreate")
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::cameraExecutor.isInitialized) {
            cameraExecutor.shutdown()
        }
        mMediaActionSound.release()
    }

    /**
     * Each call replaces the controller. The listener runs on the main thread after
     * initialization, picks the lens, binds the controller to this activity's lifecycle, attaches
     * it to the preview and then refreshes the lens and flash buttons, which need camera info that
     * only exists after binding.
     */
    private fun startCamera() {
        mCameraController = LifecycleCameraController(baseContext)
        mCameraController!!.setImageCaptureFlashMode(mCurrentFlashMode)
        val cameraProviderFuture = mCameraController!!.initializationFuture

        cameraProviderFuture?.addListener({
            // Select the camera depending on mLensFacing
            if (mLensFacing == CameraSelector.LENS_FACING_FRONT) {
                mCameraController?.cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA
            } else {
                mCameraController?.cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
            }

            // Unbind any use cases before rebinding
            mCameraController?.unbind()
            // Bind use cases to camera
            mCameraController?.bindToLifecycle(this)

            // Attach the cameraController to the PreviewView
            viewBinding.viewFinder.controller = mCameraController
            updateCameraSelectButton()
            updateFlashSelectButton()
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Stops at the first permission that has not been granted; on API 28 and lower, storage must
     * be granted as well as the camera.
     */
    private fun allPermissionsGranted(): Boolean {
        for (permission in REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(baseContext, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // If any permission is denied, the activity finishes without calling setResult, so the
        // caller gets the default cancelled result.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                startCamera()
            } else {
                Toast.makeText(this, getText(R.string.permissions_missing), Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * Returns without doing anything while no controller exists, for example before permission is
     * granted. Capture and Done are enabled again only in onError or at the end of
     * SaveTask.onPostExecute.
     */
    private fun takePhoto() {
        // Get a stable reference of the camera controller
        val controller = mCameraController ?: return

        // Disable capture button
        viewBinding.btnCameraCapture.isEnabled = false
        viewBinding.btnCameraDone.isEnabled = false

        // Create in-memory output stream to hold the image
        val outputStream = ByteArrayOutputStream()
        // With an OutputStream target, CameraX writes the encoded JPEG into the stream instead of
        // into a file.
        val outputOptions = ImageCapture.OutputFileOptions.Builder(outputStream).build()

        // Set up image capture listener, which is triggered after photo has been taken
        controller.takePicture(outputOptions, ContextCompat.getMainExecutor(this), object : ImageCapture.OnImageSavedCallback {
            override fun onError(exc: ImageCaptureException) {
                Utilities.logError(TAG, "Photo capture failed: ${exc.message}")
                // Re-enable capture button
                viewBinding.btnCameraCapture.isEnabled = true
                viewBinding.btnCameraDone.isEnabled = true
            }

            override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                mMediaActionSound.playWithStreamVolume(android.media.MediaActionSound.SHUTTER_CLICK, this@CameraCaptureKtActivity, AudioManager.STREAM_SYSTEM)
                // The EXIF is parsed from the same bytes so that it can be copied into the saved
                // file later and used to pick the rotation.
                mLastPictureBytes = outputStream.toByteArray()
                mOriginalExif = ExifInterface(ByteArrayInputStream(mLastPictureBytes))
                // Compute target rotation
                mTargetRotation = mOriginalExif?.rotationDegrees ?: 0
                // For a mirrored image at 90 or 270 degrees, 180 is added: 90 becomes 270 and 270
                // becomes 450, which postRotate treats as a 90 degree turn.
                if (mOriginalExif?.isFlipped == true && (mTargetRotation == 90 || mTargetRotation == 270)) {
                    mTargetRotation += 180
                }
                // Decoding, scaling and writing happen off the main thread; the buttons stay
                // disabled until onPostExecute.
                SaveTask(this@CameraCaptureKtActivity).execute()
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val globalState = GlobalState.getInstance()
        if (globalState.currentForm != null) {
            outState.putString("currentFormInstanceId", globalState.currentForm.submissionId)
        }
        // The cast holds because mPhotolist is always an ArrayList, both as first created and as
        // returned by getStringArrayList.
        outState.putStringArrayList(PHOTO_LIST_KEY, mPhotolist as ArrayList<String>)
        outState.putString("parentFieldKey", mSubFromPickerFieldKey)
        super.onSaveInstanceState(outState)
    }

    private fun updateCameraSelectButton() {
        // Enable the camera selection button only if the device has
        // both a back and a front camera.
        try {
            // Both lenses must be reported. If either is missing, the button keeps the disabled
            // state set in onCreate. If hasCamera throws, the button is hidden instead.
            if (mCameraController?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) == true) {
                if (mCameraController?.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) == true) {
                    viewBinding.btnCameraSelector.visibility = View.VISIBLE
                    viewBinding.btnCameraSelector.isEnabled = true
                }
            }
        } catch (e: CameraInfoUnavailableException) {
            viewBinding.btnCameraSelector.visibility = View.INVISIBLE
            viewBinding.btnCameraSelector.isEnabled = false
        }
    }

    private fun updateFlashSelectButton() {
        // Disable camera flash button if the device does not have a flash unit
        if (mCameraController?.cameraInfo?.hasFlashUnit() == true) {
            viewBinding.btnCameraFlashControl.visibility = View.VISIBLE
            viewBinding.btnCameraFlashControl.isEnabled = true
        } else {
            viewBinding.btnCameraFlashControl.visibility = View.INVISIBLE
            viewBinding.btnCameraFlashControl.isEnabled = false
        }
    }

    private fun cycleFlashMode() {
        // The cycle is OFF, then AUTO, then ON, then back to OFF; the else branch covers ON and
        // any unexpected value. Each background shows the mode that has just been set.
        when (mCurrentFlashMode) {
            ImageCapture.FLASH_MODE_AUTO -> {
                mCameraController?.setImageCaptureFlashMode(ImageCapture.FLASH_MODE_ON)
                mCurrentFlashMode = ImageCapture.FLASH_MODE_ON
                viewBinding.btnCameraFlashControl.background = ContextCompat.getDrawable(this, R.drawable.flash)
            }
            ImageCapture.FLASH_MODE_OFF -> {
                mCameraController?.setImageCaptureFlashMode(ImageCapture.FLASH_MODE_AUTO)
                mCurrentFlashMode = ImageCapture.FLASH_MODE_AUTO
                viewBinding.btnCameraFlashControl.background = ContextCompat.getDrawable(this, R.drawable.flash_auto)
            }
            else -> {
                mCameraController?.setImageCaptureFlashMode(ImageCapture.FLASH_MODE_OFF)
                mCurrentFlashMode = ImageCapture.FLASH_MODE_OFF
                viewBinding.btnCameraFlashControl.background = ContextCompat.getDrawable(this, R.drawable.flash_off)
            }
        }
    }

    /**
     * Runs on the SaveTask thread. The first decode only reads the image size, which sets the
     * sample size for the second decode so that the bitmap stays near
     * IMAGE_PROCESSING_MAX_FINAL_SIZE. The path added to the list is built here from mPath, the
     * unique name and mPhotoExtension; saveImage does not return it.
     */
    private fun savePhoto() {
        if (mLastPictureBytes.isNotEmpty()) {
            // Decode the image with size reduced
            val opt = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // With inJustDecodeBounds set, this call returns no bitmap and only fills in
            // opt.outWidth and opt.outHeight.
            BitmapFactory.decodeByteArray(mLastPictureBytes, 0, mLastPictureBytes.size, opt)
            opt.inSampleSize = ImageUtils.calculateImageInSampleSize(opt, Constants.IMAGE_PROCESSING_MAX_FINAL_SIZE, Constants.IMAGE_PROCESSING_MAX_FINAL_SIZE)
            opt.inJustDecodeBounds = false

            val bitmap = BitmapFactory.decodeByteArray(mLastPictureBytes, 0, mLastPictureBytes.size, opt)
            val rotatedBitmap = rotateBitmap(bitmap, mTargetRotation.toFloat())
            val uniqueName = Utilities.createUniqueIdentifier()

            ImageUtils.saveImage(rotatedBitmap, Constants.IMAGE_PROCESSING_MAX_FINAL_SIZE, uniqueName, mPath, mPhotoQuality)
            val filePath = "$mPath/$uniqueName$mPhotoExtension"
            mPhotolist.add(filePath)

            // EXIF is copied only for non-PNG files. An IOException here is only logged, so the
            // save still counts as successful.
            mOriginalExif?.let {
                try {
                    if (".png".equals(mPhotoExtension, ignoreCase = true)) {
                        // no op
                    } else {
                        val exif = ExifInterface(filePath)
                        ImageUtils.copyExif(exif, it, false)
                        exif.saveAttributes()
                    }
                } catch (e: IOException) {
                    Utilities.logError(TAG, "Error copying EXIF for file: $filePath: ${e.message}")
                }
            }
        }
    }

    /**
     * An angle of 0 returns the source as it is, even when it is null. Any other angle needs a
     * non-null source and returns a new bitmap; for 90 or 270 degrees the width and height are
     * swapped.
     */
    private fun rotateBitmap(source: Bitmap?, angle: Float): Bitmap? {
        if (angle != 0f) {
            val matrix = Matrix().apply { postRotate(angle) }
            return Bitmap.createBitmap(source!!, 0, 0, source.width, source.height, matrix, false)
        }
        return source
    }

    private fun showThumbNailImage() {
        if (mLastPictureBytes.isNotEmpty()) {
            // BitmapFactory rounds inSampleSize down to a power of two, so 5 acts as 4: a
            // 4000x3000 capture becomes a 1000x750 thumbnail.
            val opt = BitmapFactory.Options().apply { inSampleSize = 5 }
            var bitmap = BitmapFactory.decodeByteArray(mLastPictureBytes, 0, mLastPictureBytes.size, opt)
            bitmap = rotateBitmap(bitmap, mTargetRotation.toFloat())
            viewBinding.lastPhotoView.setImageBitmap(bitmap)
        }
    }

    override fun onBackPressed() {
        // While a capture or save is in progress Done is disabled; Back waits the same way.
        if (::viewBinding.isInitialized && !viewBinding.btnCameraDone.isEnabled) return
        cleanupAndFinish()
    }

    private fun cleanupAndFinish() {
        try {
            // Returns RESULT_OK with the path list even when it is empty, so the caller always
            // gets a "photos" extra on this path.
            val intent = Intent().putStringArrayListExtra("photos", mPhotolist as ArrayList<String>)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } catch (exception: Exception) {
            Utilities.logError(TAG, "exitButton onClick: ${exception.message}")
            Utilities.logException(exception)
            finish()
        }
    }

    companion object {
        private const val TAG = "CameraCaptureKtActivity"
        private const val FILENAME_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSS"
        private const val REQUEST_CODE_PERMISSIONS = 10

        private val REQUIRED_PERMISSIONS = mutableListOf(
            Manifest.permission.CAMERA
        ).apply {
            // Storage permission is needed only on API 28 and lower.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }.toTypedArray()
    }

    /**
     * Keeps the activity only through a WeakReference, so a pending task does not stop a destroyed
     * activity from being freed.
     */
    private class SaveTask(activity: CameraCaptureKtActivity) : AsyncTask<Void, Void, Boolean>() {
        private val activity: WeakReference<CameraCaptureKtActivity> = WeakReference(activity)

        override fun onPreExecute() {
        }

        override fun doInBackground(vararg voids: Void?): Boolean {
            return try {
                // A finishing activity skips the save and reports failure. Exceptions thrown by
                // savePhoto are logged and also reported as failure.
                if (activity.get()?.isFinishing == true) {
                    Utilities.logInfo(TAG, "SaveTask doInBackground activity null or finishing.")
                    false
                } else {
                    activity.get()?.savePhoto()
                    true
                }
            } catch (exception: Exception) {
                Utilities.logException(exception)
                Utilities.logError(TAG, "SaveTask:doInBackground() : Saving photo failed: ${exception.message}")
                false
            }
        }

        override fun onPostExecute(success: Boolean) {
            val activity = activity.get()
            // When the activity is gone or finishing, nothing is updated, including the buttons.
            if (activity == null || activity.isFinishing) return

            // On success, the toast, thumbnail and counter confirm the new photo; on failure, a
            // dialog the user must dismiss explains the error.
            if (success) {
                Toast.makeText(activity, R.string.photo_saved, Toast.LENGTH_SHORT).show()
                activity.showThumbNailImage()
                activity.mCurrentPhotoCount++
                activity.viewBinding.txtPhotoCount.text = activity.mCurrentPhotoCount.toString()
            } else {
                AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setTitle(R.string.error_saving_photo)
                    .setMessage(R.string.error_saving_photo_message)
                    .setPositiveButton(R.string.ok) { dialog, which ->
                        // Do nothing
                    }
                    .show()
            }
            // Both outcomes end here, which allows the next capture and lets Back and Done finish
            // the activity again.
            activity.viewBinding.btnCameraCapture.isEnabled = true
            activity.viewBinding.btnCameraDone.isEnabled = true
        }

    }
}
