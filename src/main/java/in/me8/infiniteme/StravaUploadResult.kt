/*
 * Holds either the backend's upload id and method, or an error message with a retryable flag.
 */
package `in`.me8.infiniteme

/**
 * Result of a Strava upload attempt.
 */
sealed class StravaUploadResult {
    data class Success(val uploadId: Long?, val method: String) : StravaUploadResult()
    data class Failure(val error: String, val retryable: Boolean = false) : StravaUploadResult()
}
