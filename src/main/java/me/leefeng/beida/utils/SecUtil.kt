package me.leefeng.beida.utils

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * AES for the student site's password kept on the user row: the cipher text is Base64.
 */
object SecUtil {

    fun getRawKey(): ByteArray = "me.leefeng.beida".toByteArray()

    fun AESEncrypt(text: String, key: ByteArray): String =
        Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.toByteArray()), Base64.NO_WRAP)

    fun AESDecrypt(text: String, key: ByteArray): String =
        String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP)))

    private fun cipher(mode: Int, key: ByteArray) =
        Cipher.getInstance("AES/ECB/PKCS5Padding").apply { init(mode, SecretKeySpec(key, "AES")) }
}
