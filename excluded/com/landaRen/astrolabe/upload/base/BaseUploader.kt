/*
 * Sends GET, POST, multipart-upload and PUT-upload HTTP requests through OkHttp and hands back
 * parsed results either to the caller or to an IUploadCallback. Each public sync method builds a
 * request with a matching get…Callable, submits it to the shared thread pool and blocks until it
 * is done; if anything goes wrong it returns null instead of throwing. Each async method does the
 * same work on a pool thread and reports progress, success or failure to the callback. GET and
 * POST use the short-timeout common client, and both upload kinds use the long-timeout file
 * client. Building a request never throws: the builders return null when they fail.
 */
package com.landaren.astrolabe.upload.base

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.landaren.astrolabe.upload.AbstractUploader
import com.landaren.astrolabe.upload.IUploadCallback
import com.landaren.astrolabe.upload.base.callback.CompletedCallback
import com.landaren.astrolabe.upload.base.callback.ProgressCallback
import com.landaren.astrolabe.upload.base.exception.ClientException
import com.landaren.astrolabe.upload.base.exception.ServiceException
import com.landaren.astrolabe.upload.base.internal.RequestTask
import com.landaren.astrolabe.upload.base.internal.ResponseParser
import com.landaren.astrolabe.upload.base.network.BaseRequest
import com.landaren.astrolabe.upload.base.network.BaseResult
import com.landaren.astrolabe.upload.base.network.ExecutionContext
import com.landaren.astrolabe.upload.base.network.HttpMethod
import java.io.File
import java.nio.charset.Charset
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody

/**
 * A fixed pool of DEFAULT_BASE_THREAD_POOL_SIZE plain threads runs every submitted request, so at
 * most five requests run at once and further ones wait in the pool's queue.
 */
class BaseUploader : AbstractUploader<BaseUploadConfig>() {

    companion object {
        const val DEFAULT_BASE_THREAD_POOL_SIZE = 5

        /**
         * Kotlin's default lazy is synchronized, so the instance is built once, on the first read
         * of instance. The constructor is still public, and each object built directly gets its
         * own thread pool and clients.
         */
        private val instanceLazy: Lazy<BaseUploader> = lazy { BaseUploader() }
        val instance: BaseUploader
            get() = instanceLazy.value
    }

    // 线程池
    private val executorService = Executors.newFixedThreadPool(DEFAULT_BASE_THREAD_POOL_SIZE) { Thread(it) }

    // http client
    internal var innerFileUploadClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .callTimeout(600, TimeUnit.SECONDS)
        .protocols(listOf(Protocol.HTTP_1_1))
        .build()

    /**
     * GET and POST use this client, with a 30 s call timeout. The file client above allows 600 s
     * per call and speaks only HTTP/1.1, and the multipart and PUT uploads use it. Each
     * ExecutionContext is given a client when it is built, so replacing either var only affects
     * requests built after the change.
     */
    internal var innerCommonUploadClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Blocks the calling thread until the pool has run the request. It returns null when the
     * request cannot be built or the task fails.
     */
    fun <T : BaseRequest<*>, M : ResponseParser<N>, N : BaseResult> syncGetInfo(
        applicationContext: Context,
        request: T,
        responseParser: M
    ): N? {
        var result: N? = null
        runCatching {
            val itemCallable =
                getGetInfoCallable(
                    ExecutionContext(
                        innerCommonUploadClient,
                        request,
                        applicationContext
                    ), request, responseParser
                ) ?: return@runCatching null

            // get() waits for the pool thread. An ExecutionException or InterruptedException is
            // swallowed by runCatching, so result keeps its null.
            result = executorService.submit(itemCallable).get()
        }
        return result
    }

    /**
     * Returns at once. Building the request and running it both happen on a pool thread, and the
     * outcome reaches callback only through the methods wired below.
     */
    fun <T : BaseRequest<*>, M : ResponseParser<N>, N : BaseResult> asyncGetInfo(
        applicationContext: Context,
        request: T,
        responseParser: M,
        callback: IUploadCallback<N>?
    ) {
        runCatching {
            // If the pool rejects the task, the outer runCatching drops the exception, and
            // callback is never called.
            executorService.submit {
                runCatching {
                    val executionContext = ExecutionContext(
                        innerCommonUploadClient,
                        request,
                        applicationContext
                    )

                    // Turns the two-exception failure into one text message with
                    // convertExceptionToString and passes the result through unchanged.
                    executionContext.completedCallback = object : CompletedCallback {
                        override fun onSuccess(request: BaseRequest<*>, result: BaseResult) {
                            callback?.onSuccess(result)
                        }

                        override fun onFailure(
                            request: BaseRequest<*>,
                            clientException: ClientException?,
                            serviceException: ServiceException?
                        ) {
                            callback?.onFailure(convertExceptionToString(clientException, serviceException))
                        }
                    }

                    // When the callable cannot be built, the throw reaches onFailure below, so the
                    // callback hears of it.
                    val itemCallable =
                        getGetInfoCallable(executionContext, request, responseParser) ?: throw ClientException("the GET request could not be built")

                    // Runs the RequestTask right here on the pool thread instead of submitting it
                    // again, so it does not take up a second pool slot.
                    itemCallable.call()
                }.onFailure {
                    // Any Throwable thrown while building or calling the task, including the
                    // ClientException above, reaches the callback as text with this prefix.
                    callback?.onFailure("getInfo发生异常：$it")
                }
            }
        }
    }

    /**
     * Wraps a GET for the request's endpoint and headers in a RequestTask. Any failure in building
     * it, such as a bad URL or a header OkHttp rejects, turns into a null return through
     * getOrNull.
     */
    internal fun <T : BaseRequest<*>, M : ResponseParser<N>, N : BaseResult> getGetInfoCallable(
        executionContext: ExecutionContext<T, N>,
        request: T,
        responseParser: M
    ): Callable<N?>? {
        return runCatching {
            // build request
            val requestBuilder = Request.Builder()
            val requestMsg = request.getRequestMessage()
            requestBuilder.url(requestMsg.endpoint.toURL())

            for (key in requestMsg.headers.keys) {
                // TextUtils.isEmpty is true for null as well as for "", so any entry that passes
                // this check has a non-null value, and the !! below cannot throw. Example: {"A" to
                // "", "B" to "x"} adds only B: x.
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(requestMsg.headers[key])) {
                    continue
                }
                val headerValue = requestMsg.headers[key]!!
                requestBuilder.addHeader(key, headerValue)
            }
            val okHttpRequest = requestBuilder
                .get()
                .build()
            // The task is returned as a Callable without running it. The caller decides whether to
            // submit it to the pool or to call it directly.
            RequestTask(okHttpRequest, responseParser, executionContext, 0)
        }.getOrNull()
    }

    /**
     * Works like syncGetInfo, but sends a POST built by getPostInfoCallable.
     */
    fun <T : BaseRequest<*>, M : ResponseParser<N>, N : BaseResult> syncPostInfo(
        applicationContext: Context,
        request: T,
        responseParser: M
    ): N? {
        var result: N? = null
        runCatching {
            val itemCallable =
                getPostInfoCallable(
                    ExecutionContext(
                        innerCommonUploadClient,
                        request,
                        applicationContext
                    ), request, responseParser
                ) ?: return@runCatching null

            result = executorService.submit(itemCallable).get()
        }
        return result
    }

    /**
     * Works like asyncGetInfo, but sends a POST. Failures reach the callback with the
     * asyncPostInfo prefix.
     */
    fun <T : BaseRequest<*>, M : ResponseParser<N>, N : BaseResult> asyncPostInfo(
        applicationContext: Context,
        request: T,
        responseParser: M,
        callback: IUploadCallback<N>?
    ) {
        runCatching {
            executorService.submit {
                runCatching {
                    val executionContext = ExecutionContext(
                        innerCommonUploadClient,
                        request,
                        applicationContext
                    )

                    executionContext.completedCallback = object : CompletedCallback {
                        override fun onSuccess(request: BaseRequest<*>, result: BaseResult) {
                            callback?.onSuccess(result)
                        }

                        override fun onFailure(
                            request: BaseRequest<*>,
                            clientException: ClientException?,
                            serviceException: ServiceException?
                        ) {
                            callback?.onFailure(convertExceptionToString(clientException, serviceException))
                        }
                    }

                    val itemCallable =
                        getPostInfoCallable(executionContext, request, responseParser) ?: throw ClientException("the POST request could not be built")

                    itemCallable.call()
                }.onFailure {
                    callback?.onFailure("asyncPostInfo发生异常：$it")
                }
            }
        }
    }

    /**
     * Builds a POST with the same header filtering as the GET builder, plus a body made from
     * stringBody.
     */
    internal fun <T : BaseRequest<*>, M : ResponseParser<N>, N : BaseResult> getPostInfoCallable(
        executionContext: ExecutionContext<T, N>,
        request: T,
        responseParser: M
    ): Callable<N?>? {
        return runCatching {
            // build request
            val requestBuilder = Request.Builder()
            val requestMsg = request.getRequestMessage()
            requestBuilder.url(requestMsg.endpoint.toURL())

            for (key in requestMsg.headers.keys) {
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(requestMsg.headers[key])) {
                    continue
                }
                val headerValue = requestMsg.headers[key]!!
                requestBuilder.addHeader(key, headerValue)
            }

            // The value is read with the exact key "Content-Type". It is also sent as a header by
            // the loop above, and here it gives the body's media type.
            val contentType = requestMsg.headers["Content-Type"]

            // An empty or unparsable type gives a null media type. Example: with stringBody null
            // and no Content-Type, the POST has a zero-byte body with no media type. With
            // stringBody "é", the body is 2 bytes, because UTF-8 encodes it that way.
            val requestBody: RequestBody = RequestBody.create(
                (contentType ?: "").toMediaTypeOrNull(),
                requestMsg.stringBody?.run {
                    toByteArray(Charset.forName("UTF-8"))
                } ?: byteArrayOf()
            )

            requestBuilder.method(
                HttpMethod.POST.toString(),
                requestBody
            )

            val okHttpRequest = requestBuilder
                .build()
            RequestTask(okHttpRequest, responseParser, executionContext, 0)
        }.getOrNull()
    }

    /**
     * Works like syncGetInfo, but uses the file client and a multipart/form-data upload.
     */
    fun <T : BaseRequest<*>, M : ResponseParser<N>, N : BaseResult> syncUploadMultipart(
        applicationContext: Context,
        request: T,
        responseParser: M
    ): N? {
        var result: N? = null
        runCatching {
            val modifyTokenCallable =
                getUploadMultipartCallable(
                    ExecutionContext(
                        innerFileUploadClient,
                        request,
                        applicationContext
                    ), request, responseParser
                ) ?: return@runCatching null

            result = executorService.submit(modifyTokenCallable).get()
        }
        return result
    }

    /**
     * Works like asyncGetInfo, but uses the file client and a multipart upload, and also passes
     * upload progress on to the callback.
     */
    fun <T : BaseRequest<*>, M : ResponseParser<N>, N : BaseResult> asyncUploadMultipart(
        applicationContext: Context,
        request: T,
        responseParser: M,
        callback: IUploadCallback<N>?
    ) {
        runCatching {
            executorService.submit {
                runCatching {
                    val executionContext = ExecutionContext(
                        innerFileUploadClient,
                        request,
                        applicationContext
                    ).apply {
                        this.progressCallback = object : ProgressCallback<T> {
                            override fun onProgress(request: T, currentSize: Long, totalSize: Long) {
                                // Reports progress as a fraction. Example: 512 of 2048 bytes gives
                                // 0.25. If totalSize is 0, float division gives NaN or Infinity
                                // rather than throwing.
                                callback?.onProgress(currentSize.toFloat() / totalSize)
                            }
                        }
                        this.completedCallback = object : CompletedCallback {
                            override fun onSuccess(request: BaseRequest<*>, result: BaseResult) {
                                callback?.onSuccess(result)
                            }

                            override fun onFailure(
                                request: BaseRequest<*>,
                                clientException: ClientException?,
                                serviceException: ServiceException?
                            ) {
                                callback?.onFailure(convertExceptionToString(clientException, serviceException))
                            }
                        }
                    }


                    val uploadCallable =
                        getUploadMultipartCallable(executionContext, request, responseParser) ?: throw ClientException("the multipart request could not be built")
                    uploadCallable.call()
                }.onFailure {
                    // This prefix is the text the callback receives for any failure thrown while
                    // building or running the multipart upload.
                    callback?.onFailure("syncUploadMultipart发生异常：$it")
                }
            }
        }
    }

    /**
     * Builds a multipart/form-data POST. Text parameters come first and the file part comes last.
     * The request's headers map only supplies the file part's media type, and none of its entries
     * are added as request headers.
     */
    internal fun <T : BaseRequest<*>, M : ResponseParser<N>, N : BaseResult> getUploadMultipartCallable(
        executionContext: ExecutionContext<T, N>,
        request: T,
        responseParser: M
    ): Callable<N?>? {
        return runCatching {
            // build request
            val requestBuilder = Request.Builder()
            val requestMsg = request.getRequestMessage()
            requestBuilder.url(requestMsg.endpoint.toURL())

            // The file is not read or checked here. OkHttp reads a File body when it writes the
            // request, so a missing file fails only when the task runs.
            val file = File(requestMsg.uploadFilePath)
            val contentType = requestMsg.headers["Content-Type"]
            val requestBody = RequestBody.create((contentType ?: "").toMediaTypeOrNull(), file)

            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            // Text parameters use the same rule as headers: an entry whose key or value is null or
            // empty is left out.
            for (key in requestMsg.parameters.keys) {
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(requestMsg.parameters[key])) {
                    continue
                }
                val headerValue = requestMsg.parameters[key]!!
                builder.addFormDataPart(key, headerValue)
            }
            // The file goes under the form field name "file", and the file's own name, with no
            // directory, is its filename.
            val requestMultipart = builder
                .addFormDataPart("file", file.name, requestBody)
                .build()

            requestBuilder.method(HttpMethod.POST.toString(), requestMultipart)
            RequestTask(
                requestBuilder.build(),
                responseParser,
                executionContext,
                0
            )
        }.getOrNull()
    }

    /**
     * Works like syncGetInfo, but uses the file client and sends the file as the raw body of a
     * PUT.
     */
    fun <T : BaseRequest<*>, M : ResponseParser<N>, N : BaseResult> syncUploadFilePut(
        applicationContext: Context,
        request: T,
        responseParser: M
    ): N? {
        var result: N? = null
        runCatching {
            val modifyTokenCallable =
                getUploadFilePutCallable(
                    ExecutionContext(
                        innerFileUploadClient,
                        request,
                        applicationContext
                    ), request, responseParser
                ) ?: return@runCatching null

            result = executorService.submit(modifyTokenCallable).get()
        }
        return result
    }

    /**
     * Works like asyncUploadMultipart, with the same progress and completion wiring, but sends the
     * upload as a PUT.
     */
    fun <T : BaseRequest<*>, M : ResponseParser<N>, N : BaseResult> asyncUploadFilePut(
        applicationContext: Context,
        request: T,
        responseParser: M,
        callback: IUploadCallback<N>?
    ) {
        runCatching {
            executorService.submit {
                runCatching {
                    val executionContext = ExecutionContext(
                        innerFileUploadClient,
                        request,
                        applicationContext
                    ).apply {
                        this.progressCallback = object : ProgressCallback<T> {
                            override fun onProgress(request: T, currentSize: Long, totalSize: Long) {
                                // Same fraction as in the multipart path. The ratio is not
                                // clamped, so values are passed through as computed.
                                callback?.onProgress(currentSize.toFloat() / totalSize)
                            }
                        }
                        this.completedCallback = object : CompletedCallback {

                            override fun onSuccess(request: BaseRequest<*>, result: BaseResult) {
                                callback?.onSuccess(result)
                            }

                            override fun onFailure(
                                request: BaseRequest<*>,
                                clientException: ClientException?,
                                serviceException: ServiceException?
                            ) {
                                callback?.onFailure(convertExceptionToString(clientException, serviceException))
                            }
                        }
                    }

                    val uploadCallable =
                        getUploadFilePutCallable(executionContext, request, responseParser) ?: throw ClientException("the PUT request could not be built")
                    uploadCallable.call()
                }.onFailure {
                    callback?.onFailure("syncUploadFilePut发生异常：$it")
                }
            }
        }
    }

    /**
     * Builds a PUT whose whole body is the file. Unlike the multipart builder, it also copies the
     * filtered headers onto the request.
     */
    internal fun <T : BaseRequest<*>, M : ResponseParser<N>, N : BaseResult> getUploadFilePutCallable(
        executionContext: ExecutionContext<T, N>,
        request: T,
        responseParser: M
    ): Callable<N?>? {
        return runCatching {

            val requestMsg = request.getRequestMessage()
            val file = File(requestMsg.uploadFilePath)
            // File.length() returns 0 both for an empty file and for a missing one, so either case
            // throws the ClientException. runCatching then turns it into a null callable, which
            // the async caller reports as failure.
            require(file.length() > 0) {
                throw ClientException("the length of file is 0!")
            }
            val contentType = requestMsg.headers["Content-Type"]
            val requestBuilder = Request.Builder()

            requestBuilder.url(requestMsg.endpoint.toURL())
            for (key in requestMsg.headers.keys) {
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(requestMsg.headers[key])) {
                    continue
                }
                val headerValue = requestMsg.headers[key]!!
                requestBuilder.addHeader(key, headerValue)
            }

            // The media type comes from the same exact-key Content-Type lookup, so a missing or
            // unparsable value leaves the body with no type.
            val requestBody = RequestBody.create((contentType ?: "").toMediaTypeOrNull(), file)

            requestBuilder.method(
                HttpMethod.PUT.toString(),
                requestBody
            )

            RequestTask(requestBuilder.build(), responseParser, executionContext, 0)
        }.getOrNull()
    }

    // 将异常转换为字符串
    internal fun convertExceptionToString(clientException: ClientException?, serviceException: ServiceException?): String {
        // Builds the failure text from the two exceptions. When both are present, the service
        // exception's text wins because it is assigned last, and when neither is present the
        // result is "".
        var errorMsg = ""
        runCatching {
            clientException?.let {
                it.printStackTrace()
                errorMsg = it.toString()
            }
            // The four fields are logged before errorMsg is set. If a logging call throws, the
            // outer runCatching catches it, and errorMsg keeps the client text or "".
            serviceException?.let {
                // 服务异常
                Log.e("ErrorCode", it.errorCode)
                Log.e("RequestId", it.requestId)
                Log.e("HostId", it.hostId)
                Log.e("RawMessage", it.rawMessage)

                errorMsg = it.toString()
            }
        }.onFailure {
            Log.e("BaseUtils", "Throwable:$it")
        }
        return errorMsg
    }

}
