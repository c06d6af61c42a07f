/*
 * Extension functions on Context that take a photo or pick an image, crop it, then compress it and
 * encode it as Base64. takePhoto and pickImage start an activity for result. The caller passes the
 * returned Intent to cropPickedImage, which turns the picked URI into a file URI where it can and
 * starts the crop activity writing to out. uriToBase64 then decodes the image from a URI,
 * compresses it as JPEG toward maxKb and encodes it. takePhoto, pickImage and startCrop cast the
 * receiver to BaseActivity, so they need a BaseActivity as the Context.
 */
package com.elrevex.enterprisehouse100.util

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Base64
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/**
 * 调用相机拍照
 */
fun Context.takePhoto(fileName: String, REQUEST_CODE: Int): Uri? {
    // Stays null when storage isn't mounted; the caller keeps the returned URI to find the photo
    // once the camera result arrives.
    var uri: Uri? = null
    try {
        if (!FileUtils.isExternalStorageMounted()) {
            ToastUtils.show(this, "没有找到内存卡")
        } else {
            val file = File(FileUtils.pictureDir, fileName)
            // Any old file with the same name is removed, so the camera writes into a new empty
            // file.
            if (file.exists()) {
                file.delete()
            }
            file.createNewFile()
            uri = Uri.fromFile(file)
            if (uri == null) {
                ToastUtils.show(this, "获取拍照路径失败")
            } else {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                (this as BaseActivity).startActivityForResult(intent, REQUEST_CODE)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // Any exception, including a failing createNewFile or the BaseActivity cast, shows this
        // dialog; uri may already be set if the exception came after it was assigned.
        DialogUtils.showDialog(this, "请检查权限是否开启，存储是否正常", "我知道了")
    }
    return uri
}

/**
 * 选择相册中图片
 */
fun Context.pickImage(REQUEST_CODE: Int) {
    val intent = Intent(Intent.ACTION_GET_CONTENT, null)
    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
    (this as BaseActivity).startActivityForResult(intent, REQUEST_CODE)
}

/**
 * 裁剪选取的图片
 */
fun Context.cropPickedImage(intent: Intent?, out: Uri, REQUEST_CODE: Int): Uri? {
    var cropUri: Uri? = null
    if (intent != null) {
        // On API 19 and up the picked URI may be a document URI, so it is first resolved to a file
        // URI; older versions pass the raw data URI on.
        cropUri = if (Build.VERSION.SDK_INT >= 19) {
            cropImage(resolveImageFile(this, intent), out, REQUEST_CODE)
        } else {
            cropImage(intent.data, out, REQUEST_CODE)
        }
    } else {
        ToastUtils.show(this, "获取图片失败")
    }
    return cropUri
}

/**
 * 裁剪图片
 */
fun Context.cropImage(image: Uri?, out: Uri, REQUEST_CODE: Int): Uri? {
    var cropUri: Uri? = null
    if (image == null) {
        ToastUtils.show(this, "获取图片失败")
    } else {
        // startCrop returns out, so the result is out unless image is null.
        cropUri = startCrop(this, image, out, REQUEST_CODE)
    }
    return cropUri
}

/**
 * 解析图片的文件路径
 */
private fun resolveImageFile(context: Context, intent: Intent): Uri? {
    val imageUri = intent.data
    var path = ""
    if (DocumentsContract.isDocumentUri(context, imageUri)) {
        val docId = DocumentsContract.getDocumentId(imageUri)
        if ("com.android.providers.media.documents" == imageUri.authority) {
            // Media document ids have the form "type:id", for example "image:42", which gives the
            // selection "_id=42" against external images.
            val id = docId.split(":")[1]
            val selection = MediaStore.Images.Media._ID + "=" + id
            path = queryImagePath(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection)
        } else if ("com.android.providers.downloads.documents" == imageUri.authority) {
            val downloadUri = Uri.parse("content://downloads/public_downloads")
            // Download document ids that do not parse as a Long keep the original URI.
            val contentUri = ContentUris.withAppendedId(downloadUri, docId.toLongOrNull() ?: return imageUri)
            path = queryImagePath(context, contentUri, null)
        }
    } else {
        // URIs that are not document URIs are queried directly when they use the content scheme,
        // or give their path directly when they use the file scheme.
        if ("content".equals(imageUri.scheme, ignoreCase = true)) {
            path = queryImagePath(context, imageUri, null)
        } else if ("file".equals(imageUri.scheme, ignoreCase = true)) {
            path = imageUri.path
        }
    }
    // When no path was found, the original URI is returned, so cropping still gets an input.
    return if (!StringUtils.isEmpty(path)) Uri.fromFile(File(path)) else imageUri
}

/**
 * 查询图片路径
 */
private fun queryImagePath(context: Context, contentUri: Uri, selection: String?): String {
    val cursor = context.contentResolver.query(contentUri, null, selection, null, null)
    var path = ""
    if (cursor != null) {
        try {
            if (cursor.moveToFirst()) {
                // Only the DATA column of the first row is read; the path stays empty when the
                // cursor is null or has no rows.
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
            }
        } finally {
            cursor.close()
        }
    }
    return path
}

/**
 * 开始裁剪
 */
private fun startCrop(context: Context, imageUri: Uri, out: Uri?, REQUEST_CODE: Int): Uri? {
    try {
        if (out == null) {
            ToastUtils.show(context, "获取图片路径失败")
        } else {
            // The extras ask for a 1:1 crop scaled to 500x500, with the result written to out
            // instead of being returned in the Intent.
            val intent = Intent("com.android.camera.action.CROP").apply {
                setDataAndType(imageUri, "image/*")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // On Android N and up, read permission on imageUri is granted to the app that
                    // handles the crop.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                putExtra("crop", "true")
                putExtra("scale", true)
                putExtra("aspectX", 1)
                putExtra("aspectY", 1)
                putExtra("outputX", 500)
                putExtra("outputY", 500)
                putExtra("return-data", false)
                putExtra(MediaStore.EXTRA_OUTPUT, out)
                putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
                putExtra("noFaceDetection", true)
            }
            (context as BaseActivity).startActivityForResult(intent, REQUEST_CODE)
        }
    } catch (e: Exception) {
        // Exceptions such as ActivityNotFoundException when no crop activity exists are swallowed,
        // and out is still returned.
        e.printStackTrace()
    }
    return out
}

/**
 * 转base64
 */
fun Context.uriToBase64(uri: Uri?, maxKb: Int): String? {
    // Returns an empty string for a null uri, and null when bitmapToBase64 fails.
    var base64: String? = ""
    if (uri != null) {
        val outPutImg = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
        val afterImg = compressBitmap(outPutImg, maxKb)
        // The source bitmap is recycled because compressBitmap returns a newly decoded bitmap.
        outPutImg.recycle()
        base64 = bitmapToBase64(afterImg)
    }
    return base64
}

/**
 * 二次压缩
 */
fun compressBitmap(image: Bitmap, maxKb: Int): Bitmap {
    val outputStream = ByteArrayOutputStream()
    // Size is checked in whole KB by integer division, so 1500 bytes counts as 1 KB. The qualities
    // tried are 100, 100, 90 and so on down to 0; after quality 0, options becomes -10 and the
    // loop stops even if the image is still over maxKb.
    var options = 100
    //将bitmap压缩后写入outputStream
    image.compress(Bitmap.CompressFormat.JPEG, options, outputStream)
    //判断压缩后输出流大小是否大于maxKb，质量降到0为止
    while (outputStream.toByteArray().size / 1024 > maxKb && options >= 0) {
        //重置输出流
        outputStream.reset()
        image.compress(Bitmap.CompressFormat.JPEG, options, outputStream)
        options -= 10
    }
    //生成压缩后的bitmap
    return BitmapFactory.decodeStream(ByteArrayInputStream(outputStream.toByteArray()), null, null)
}

/**
 * 生成base64
 */
fun bitmapToBase64(bitmap: Bitmap?): String? {
    // 要返回的字符串
    var reslut: String? = null
    var bos: ByteArrayOutputStream? = null
    if (null != bitmap) {
        try {
            bos = ByteArrayOutputStream()
            // 将bitmap放入字节数组流中
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
            // 将bos流刷到字节数组中
            bos.flush()
            // 关闭流
            bos.close()
            // 将字节数组二进制流转base64字符串
            val bitmapBytes = bos.toByteArray()
            // Base64.DEFAULT inserts line breaks into the output.
            reslut = Base64.encodeToString(bitmapBytes, Base64.DEFAULT)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                // A second close is harmless because closing a ByteArrayOutputStream has no
                // effect.
                bos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
    return reslut
}
