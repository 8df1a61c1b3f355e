/*
 * Drives the profile photo flow for a host activity: it checks storage or camera permissions, then
 * either acts at once or asks the activity for them, and starts the gallery picker, a camera
 * capture into a timestamped file in a public pictures album, or an image editor on a given path.
 * Every Context argument is cast to an activity, so callers must pass the host activity, and
 * results return through that activity under the request codes on ProfilePickerView. After a
 * capture, deletePhotoOnExecutor compares the two newest media store images in the background and,
 * if their bytes match, removes the copy outside the album from disk and from the media store.
 */
package com.brivora.shoto.presenter

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Pair
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.adobe.creativesdk.aviary.AdobeImageIntent
import com.brivora.shoto.AbstractAppCompatActivity
import com.brivora.shoto.lib.Constants
import com.brivora.shoto.lib.CustomApplication
import com.brivora.shoto.lib.util.ExceptionHandler
import com.brivora.shoto.lib.util.PermissionUtil
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor
import com.brivora.shoto.threads.tasks.VoidTask
import com.brivora.shoto.views.ProfilePickerView
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import org.apache.commons.io.FileUtils

class ProfilePickerViewPresenter(val callback: ProfilePickerViewCallback) : ProfilePhotoDialogPresenter() {

    /**
     * With storage granted the picker opens at once; otherwise only READ_EXTERNAL_STORAGE is
     * requested, and the answer comes back through the activity's permission result under
     * REQUEST_STORAGE.
     */
    fun requestStoragePermission(mContext: Context) {
        if (PermissionUtil.isPermissionsGranted(mContext, PermissionUtil.getPermissionsStorage())) {
            callback.launchPhotoSelector()
        } else {
            ActivityCompat.requestPermissions(mContext as AppCompatActivity,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    PermissionUtil.REQUEST_STORAGE)
        }
    }

    fun requestCameraPermission(mContext: Context) {
        val hasCameraPermission = PermissionUtil.isPermissionsGranted(mContext, PermissionUtil.getPermissionsCamera())
        val hasStoragePermission = PermissionUtil.isPermissionsGranted(mContext, PermissionUtil.getPermissionsStorage())
        // Both checks must pass; if either is missing, storage write and camera are requested
        // together, and the capture is not started here.
        if (hasCameraPermission && hasStoragePermission) {
            launchCamera(mContext)
        } else {
            ActivityCompat.requestPermissions(mContext as AppCompatActivity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                    ProfilePickerView.MY_CAMERA_SORAGE_PICTURE)
        }
    }

    fun launchCamera(mContext: Context) {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val pair = createImageFile()
        val photoFile = pair.first
        val imageLocation = pair.second
        // The path is handed to the callback before the camera starts, because with EXTRA_OUTPUT
        // set the capture result carries no path, so the host needs this one to find the written
        // image.
        callback.updateImageLocation(imageLocation)
        val photoURI = photoFile.let {
            // The authority is the package name plus ".fileprovider" and must match a provider the
            // app declares, or getUriForFile throws.
            FileProvider.getUriForFile(
                    mContext,
                    mContext.packageName + ".fileprovider",
                    it
            )
        }

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        (mContext as AppCompatActivity).startActivityForResult(takePictureIntent, ProfilePickerView.MY_CAMERA_PICTURE)
        // The loader is shown after the launch; nothing in this class calls hideLoader.
        callback.showLoader()
    }

    fun createImageFile(): Pair<File, String> {
        // Names have second resolution, so two captures in the same second resolve to the same
        // path; the default locale formats the digits.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "IMAGE_${timeStamp}_";
        val albumFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), Constants.ALBUM_NAME)
        // Creates the album folder if needed; the image file itself is not created here, only its
        // path, which the camera app writes to.
        albumFile.mkdirs()
        val file = File(albumFile, "$imageFileName.jpg")
        return Pair(file, file.absolutePath)
    }

    fun openEditor(mContext: Context, name: String) {
        // Once the flag is set, every later call returns early until something outside this method
        // resets it.
        if (ProfilePickerView.EDITOR_IS_OPENED.get()) {
            // the editor activity is already open; don't launch it multiple times
            return
        }
        ProfilePickerView.EDITOR_IS_OPENED.set(true)
        val uri = Uri.parse("file://" + name)
        AdobeImageIntent.Builder(mContext).setData(uri)
                .build().also {
                    (mContext as AbstractAppCompatActivity).startActivityForResult(it,
                            ProfilePickerView.REQ_CODE_CSDK_IMAGE_EDITOR)
                }
    }

    /**
     * Runs the cleanup off the main thread, since it queries the media store and reads both files
     * in full.
     */
    fun deletePhotoOnExecutor() {
        object : VoidTask() {
            override fun doInBackground(vararg voids: Void?): Void? {
                deleteDuplicateCameraPhoto()
                return null
            }
        }.executeOnExecutor(AsyncTaskExecutor.getExecutor())
    }

    private fun deleteDuplicateCameraPhoto() {
        val lstImages = ArrayList<String>()
        val uri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.MediaColumns.DATA,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.Media.DISPLAY_NAME)
        // Sorting newest first, with LIMIT appended inside the sort string, keeps only the two
        // newest rows, and the DATA column gives their file paths.
        val cursor = CustomApplication.getContext().contentResolver.query(
                uri, projection, null, null, "datetaken DESC LIMIT 2")
        try {
            while (cursor!!.moveToNext()) {
                lstImages.add(cursor!!.getString(cursor!!.getColumnIndex(MediaStore.MediaColumns.DATA)))
            }
        } finally {
            cursor!!.close()
        }
        try {
            // if the two newest images are identical, delete the one outside the app album
            var strImagePathToBeDeleted = ""
            // contentEquals compares both files byte by byte; index 0 is the newest, so if it lies
            // in the album path the older copy at index 1 is chosen, otherwise the newest is.
            if (lstImages.size > 1 && FileUtils.contentEquals(File(lstImages[0]), File(lstImages[1])))
                strImagePathToBeDeleted = if (lstImages[0].contains(Constants.ALBUM_NAME)) lstImages[1] else lstImages[0]
            val fileToBeDeleted = File(strImagePathToBeDeleted)
            fileToBeDeleted.delete()
            refreshGallery(strImagePathToBeDeleted)
            // After the file is removed from disk, the gallery is refreshed and the matching row
            // is dropped so the media store no longer lists the file.
            updateFileDeletionInContentProvider(strImagePathToBeDeleted)
        } catch (e: IOException) {
            // An IOException here comes from reading the two files; it is reported and the cleanup
            // stops.
            ExceptionHandler.sendException(e)
        }

    }

    private fun updateFileDeletionInContentProvider(deleteFilePath: String) {
        try {
            val contentResolver = CustomApplication.getContext().contentResolver
            val where = MediaStore.Images.Media.DATA + "=?"
            // Removes every media store image row whose DATA path equals the argument; any failure
            // is reported, not thrown.
            contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, arrayOf(deleteFilePath))
        } catch (e: Exception) {
            ExceptionHandler.sendException(e)
        }

    }

    /**
     * Resolves a content Uri to a filesystem path through its DATA column; with no cursor, no row
     * or a null value the result is an empty string.
     */
    fun getAbsolutePath(mContext: Context, imageUri: Uri): String {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = mContext.contentResolver.query(imageUri, projection, null, null, null)
        return cursor?.run {
            (if (moveToFirst()) getString(0) else null).also {
                cursor.close()
            }
        } ?: ""
    }

    /**
     * The hosting view implements this; the presenter calls back into it to open the picker,
     * record the capture path and show the loader.
     */
    interface ProfilePickerViewCallback {
        fun launchPhotoSelector()
        fun updateImageLocation(imageLocation: String)
        fun showLoader()
        fun hideLoader()
    }
}
