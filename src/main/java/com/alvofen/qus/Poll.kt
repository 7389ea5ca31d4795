package com.alvofen.qus

/** One poll as the server reports it; myAnswer is this device's option, or null. */
data class Poll(
    val id: String,
    val question: String,
    val options: List<String>,
    val counts: List<Int>,
    val total: Int,
    val myAnswer: Int?,
    val createdAt: Long,
    val closed: Boolean,
)
