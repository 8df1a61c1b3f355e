/*
 * Builds a multipart upload request to an S3 region endpoint from server-supplied signing fields,
 * and picks which local file of an asset to send. provideUploadFile maps a key to the medium,
 * large or thumbnail path and calls FileBarrier.checkWriting on that path before wrapping it in a
 * File. provideUploadRequest attaches such a file as the "file" form field, together with the key,
 * ACL, policy and X-Amz-* fields. Retries are capped at RETRY_COUNT, and the completed
 * notification clears itself.
 */
package com.brivora.shoto.feature.upload

import com.brivora.shoto.interfaces.AssetInterface
import com.brivora.shoto.lib.CustomApplication
import com.brivora.shoto.lib.barriers.FileBarrier
import com.brivora.shoto.lib.gotevUploading.MultipartUploadRequest
import com.brivora.shoto.lib.gotevUploading.UploadNotificationConfig
import com.brivora.shoto.lib.util.JsonUtil
import com.brivora.shoto.lib.util.ToastUtil
import java.io.File
import java.io.FileNotFoundException
import java.net.MalformedURLException
import org.json.JSONObject

object AssetUploadDataProvider {

    /**
     * Passed to setMaxRetries for every request built here.
     */
    const val RETRY_COUNT = 5

    @Throws(FileNotFoundException::class, MalformedURLException::class)
    fun provideUploadRequest(
        key: String, uploadParams: JSONObject, file: File
    ): MultipartUploadRequest {
        // Each value is copied unchanged from uploadParams, since S3 POST uploads check these
        // fields against the signed policy.
        val endPoint = JsonUtil.safeJsonString(uploadParams, "s3_region_endpoint")
        val acl = JsonUtil.safeJsonString(uploadParams, "acl")
        val amzAlgorithm = JsonUtil.safeJsonString(uploadParams, "x_amz_algorithm")
        val amzCredential = JsonUtil.safeJsonString(uploadParams, "x_amz_credential")
        val amzDate = JsonUtil.safeJsonString(uploadParams, "x_amz_date")
        val amzSignature = JsonUtil.safeJsonString(uploadParams, "x_amz_signature")
        val policy = JsonUtil.safeJsonString(uploadParams, "policy")

        val notificationConfig = UploadNotificationConfig()
        // Removes the upload notification once it completes.
        notificationConfig.completed.autoClear = true

        return MultipartUploadRequest(CustomApplication.getContext(), endPoint)
            .addFileToUpload(file.absolutePath, "file")
            .addParameter("key", key)
            .addParameter("acl", acl)
            .addParameter("Content-Type", "multipart/form-data")
            .addParameter("X-Amz-Credential", amzCredential)
            .addParameter("X-Amz-Algorithm", amzAlgorithm)
            .addParameter("X-Amz-Date", amzDate)
            .addParameter("Policy", policy)
            .addParameter("X-Amz-Signature", amzSignature)
            .setNotificationConfig(notificationConfig)
            .setMaxRetries(RETRY_COUNT)

    }

    fun provideUploadFile(asset: AssetInterface, key: String): File {
        // Any key other than "medium_key" or "large_key", including an empty one, falls back to
        // the thumbnail path.
        when (key) {
            "medium_key" -> {
                FileBarrier.checkWriting(asset.mediumPath)
                return File(asset.mediumPath)
            }
            "large_key" -> {
                FileBarrier.checkWriting(asset.largePath)
                return File(asset.largePath)
            }
            else -> {
                FileBarrier.checkWriting(asset.thumbnailPath)
                return File(asset.thumbnailPath)
            }
        }
    }

    fun showToast(message: String) {
        ToastUtil.makeLongToast(message)
    }


}
