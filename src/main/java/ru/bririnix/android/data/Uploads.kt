/*
 * Uploads files to the server in one blocking multipart POST and returns the parsed ingest result.
 * Each file becomes a part named files with its own media type, and a file with no type is sent as
 * application/octet-stream.
 */
package ru.bririnix.android.data

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** POST /api/v1/uploads/ingest: the files as multipart parts named "files", with the Bearer token. */
fun ingestUploadFiles(files: List<JarvisApi.UploadPayload>, api: JarvisApi): JarvisApi.IngestUploadsResult {
    val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
        files.forEach { f ->
            val type = (f.mimeType ?: "application/octet-stream").toMediaTypeOrNull()
            addFormDataPart("files", f.name, f.bytes.toRequestBody(type))
        }
    }.build()
    val req = Request.Builder()
        .url("${api.store.getBaseUrl()}/api/v1/uploads/ingest")
        .header("Authorization", "Bearer ${api.store.getAccessToken()}")
        .post(body)
        .build()
    api.baseClient.newCall(req).execute().use { resp ->
        val raw = resp.body?.string().orEmpty()
        // A non-2xx status throws IllegalStateException carrying the code and at most the first
        // 200 characters of the body; use closes the response either way.
        if (!resp.isSuccessful) error("Uploads ${resp.code}: ${raw.take(200)}")
        return api.gson.fromJson(raw, JarvisApi.IngestUploadsResult::class.java)
    }
}
