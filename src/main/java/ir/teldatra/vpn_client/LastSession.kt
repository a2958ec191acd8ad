/*
 * Persists one encrypted JSON record of the most recent tunnel session and reads it back. Saving
 * wraps a kind and a payload as {"kind","payload"}, encrypts it with AES-GCM under an
 * AndroidKeyStore key created on first save, and writes a format byte, the IV length, the IV and
 * the ciphertext through AtomicFile. Loading reverses that layout, requires the key to already
 * exist, and deletes the file on any parse, key or authentication failure, returning null. The
 * methods that touch the file are synchronized on the object, so saves, loads and clears do not
 * interleave.
 */
package ir.teldatra.vpn_client

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Encrypted snapshot of the last established session.
 *
 * The ciphertext lives in noBackupFilesDir, sealed with an AES-GCM key held in the
 * AndroidKeyStore. An unreadable file is deleted on load.
 */
object LastSession {

    /**
     * Values stored in the "kind" field; load returns the stored kind as written without checking
     * it against these.
     */
    const val KIND_XRAY = "xray"
    const val KIND_AWG = "awg"

    private const val FILE_NAME = "last_session.bin"
    private const val KEY_ALIAS = "snet_last_session"
    /**
     * First byte of the file; load rejects any file whose first byte differs.
     */
    private const val FORMAT = 1
    private const val GCM_TAG_BITS = 128
    /**
     * Bound as additional authenticated data on both encrypt and decrypt, so ciphertext sealed
     * with different AAD fails the GCM tag check.
     */
    private val AAD = "snet-last-session-v1".toByteArray()
    private const val TAG = "SnetLastSession"

    class Session(val kind: String, val payload: JSONObject)

    @JvmStatic
    fun saveXray(context: Context, configJson: String) {
        /**
         * Parses the config up front so a malformed string is logged and dropped instead of saved.
         */
        val payload = try {
            JSONObject(configJson)
        } catch (_: Exception) {
            Log.w(TAG, "xray session not saved: bad payload")
            return
        }
        save(context, KIND_XRAY, payload)
    }

    fun saveAwg(context: Context, conf: String, name: String) {
        save(context, KIND_AWG, JSONObject().put("conf", conf).put("name", name))
    }

    /**
     * AtomicFile.delete removes both the base and backup files; exceptions are swallowed because
     * clear also runs from load's failure path.
     */
    @Synchronized
    fun clear(context: Context) {
        try {
            AtomicFile(file(context)).delete()
        } catch (_: Exception) {
        }
    }

    /**
     * Checks presence only; an existing file may still fail to decrypt in load.
     */
    @Synchronized
    fun exists(context: Context): Boolean = file(context).isFile

    @Synchronized
    fun load(context: Context): Session? {
        val file = file(context)
        if (!file.isFile) {
            return null
        }
        return try {
            val bytes = AtomicFile(file).readFully()
            // Layout is byte 0 format, byte 1 IV length n, bytes 2 to 2+n the IV, then ciphertext
            // plus tag; with a 12-byte IV the ciphertext starts at offset 14.
            if (bytes.size < 2 || bytes[0] != FORMAT.toByte()) {
                throw IllegalStateException("format")
            }
            val ivLength = bytes[1].toInt()
            // Requires at least one byte after the IV; bytes[1] is signed, so a stored length
            // above 127 reads as negative and is rejected here.
            if (ivLength <= 0 || 2 + ivLength >= bytes.size) {
                throw IllegalStateException("iv")
            }
            val iv = bytes.copyOfRange(2, 2 + ivLength)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // With create=false a missing key counts as an unreadable file instead of generating a
            // new key that could never decrypt the old data.
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(create = false) ?: throw IllegalStateException("key"),
                GCMParameterSpec(GCM_TAG_BITS, iv)
            )
            cipher.updateAAD(AAD)
            // doFinal verifies the GCM tag, so a tampered or truncated body throws and falls into
            // the catch.
            val plain = cipher.doFinal(bytes, 2 + ivLength, bytes.size - 2 - ivLength)
            val json = JSONObject(plain.toString(Charsets.UTF_8))
            Session(json.getString("kind"), json.getJSONObject("payload"))
        } catch (e: Exception) {
            Log.w(TAG, "last session unreadable: ${e.javaClass.simpleName}")
            clear(context)
            null
        }
    }

    @Synchronized
    private fun save(context: Context, kind: String, payload: JSONObject) {
        val atomic = AtomicFile(file(context))
        var stream: FileOutputStream? = null
        try {
            val plain = JSONObject().put("kind", kind).put("payload", payload)
                .toString().toByteArray(Charsets.UTF_8)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The cipher picks a random IV on init; it is read back after doFinal and stored in
            // the header.
            cipher.init(Cipher.ENCRYPT_MODE, key(create = true)!!)
            cipher.updateAAD(AAD)
            val ciphertext = cipher.doFinal(plain)
            val iv = cipher.iv

            stream = atomic.startWrite()
            // write(Int) emits only the low byte, so the format and the IV size each take one
            // byte.
            stream.write(FORMAT)
            stream.write(iv.size)
            stream.write(iv)
            stream.write(ciphertext)
            // finishWrite replaces the old file only after everything is written; failWrite in the
            // catch discards the partial write and keeps the previous snapshot.
            atomic.finishWrite(stream)
        } catch (e: Exception) {
            if (stream != null) {
                atomic.failWrite(stream)
            }
            Log.w(TAG, "last session not saved: ${e.javaClass.simpleName}")
        }
    }

    private fun file(context: Context): File = File(context.noBackupFilesDir, FILE_NAME)

    private fun key(create: Boolean): SecretKey? {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        if (!create) {
            return null
        }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // 256-bit AES key limited to GCM with no padding, matching the transformation used in save
        // and load.
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }
}
