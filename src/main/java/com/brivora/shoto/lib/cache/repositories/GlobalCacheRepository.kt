/*
 * Declares an empty repository interface with no members to implement.
 */
package com.brivora.shoto.lib.cache.repositories

interface GlobalCacheRepository {
}
