/*
 * Vote outcomes, where send() treats AlreadyVoted as accepted and queues Failed answers as
 * pending.
 */
package com.alvofen.qus

sealed class VoteResult {
    object Ok : VoteResult()
    object Closed : VoteResult()
    object AlreadyVoted : VoteResult()
    data class Failed(val reason: String) : VoteResult()
}
