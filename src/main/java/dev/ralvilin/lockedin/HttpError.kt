package dev.ralvilin.lockedin

import java.io.IOException

/** Fout met de HTTP-statuscode. */
class HttpError(val code: Int, msg: String) : IOException(msg)
