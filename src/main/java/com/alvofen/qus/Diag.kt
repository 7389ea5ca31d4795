package com.alvofen.qus

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Live diagnostics of the registration chain, observable from Compose.
 *
 *   token      -> "ok (...)" or "FAILED: ..."
 *   topic      -> "subscribed" or "FAILED: ..."
 *   registered -> "sent to server" / "server did not accept"
 */
object Diag {
    /**
     * Compose-observable state that recomposes on write. It is also set from a plain background
     * thread in connectToNetwork.
     */
    var token by mutableStateOf("checking...")
    var topic by mutableStateOf("checking...")
    var registered by mutableStateOf("not yet")
}
