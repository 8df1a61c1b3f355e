/*
 * Carries the inputs for an asynchronous face detail load, where most ids default to null.
 */
package com.brivora.shoto.pojo.faceDetailView

import com.brivora.shoto.models.LoggedInModel

/**
 * faceId and loggedInModel have no default and must always be passed, even as null; only the two
 * Boolean flags are var and can change later.
 */
data class AsyncInputLoaderData(val friendId: String? = null,
                                val userId: String? = null,
                                val contactId: String? = null,
                                val faceId: String?,
                                var isFromSingleImageActivity: Boolean,
                                var showShare: Boolean,
                                val oldGroupId: String? = null,
                                val loggedInModel: LoggedInModel?,
                                val groupId: String? = null)
