package ir.teldatra.vpn_client

import androidx.core.content.FileProvider

// FileProvider behind the ".update" authority used to hand update APKs to the
// system installer.
class UpdateFileProvider : FileProvider()
