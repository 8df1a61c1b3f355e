/*
 * Holds the repository that tasks use; as a var, another implementation can replace the default.
 */
package com.brivora.shoto.threads.tasks.repositories

import com.brivora.shoto.threads.tasks.repositories.repositoriesImpl.MultiAlbumSharingTaskRepositoryImpl

object ThreadRepositoryProvider {
    var provideMultiAlbumSharingTaskRepository: MultiAlbumSharingTaskRepository = MultiAlbumSharingTaskRepositoryImpl()
}
