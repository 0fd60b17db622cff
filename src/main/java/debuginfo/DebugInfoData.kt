package debuginfo

/** Diagnostic details sent to the server's /debug-info. */
data class DebugInfoData(val tag: String, val details: Map<String, String>)
